/*
 * Answers the "isCoreServiceSelection" property for tree selections. It returns true only when
 * exactly one path is selected, its first element is a GloopDevelopModel, the path has more than
 * three segments and its segment at index 1 is a core package resource. Every other receiver,
 * property or selection shape gives false.
 */
package io.toro.coder.gloop.ui.navigator;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.gloop.develop.model.GloopDevelopModel;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;

public class GloopMetadataPropertyTester extends PropertyTester {

	public static final String IS_CORE_SERVICE_SELECTION = "isCoreServiceSelection";
	
	public GloopMetadataPropertyTester() {
	
	}
	
	@Override
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {

		if (receiver instanceof TreeSelection) {
			
			ITreeSelection selection = (ITreeSelection)receiver;
			TreePath[] paths = selection.getPaths();
			
			if (paths.length == 1) {

				if (selection.getFirstElement() instanceof GloopDevelopModel) {
					
					TreePath treePath = paths[0];
					
					// Any other property name leaves the switch and reaches the final false.
					switch (property) {
					case IS_CORE_SERVICE_SELECTION:
						
						// Example: a four-segment path passes this check, and the answer then
						// depends only on segment 1. A path of three or fewer segments is rejected
						// before segment 1 is read.
						if (treePath.getSegmentCount() > 3) {
							
							Object corePackage = treePath.getSegment(1);
							if (corePackage instanceof IResource) {
								if (CoderResourceUtil.isIntegrateCorePackage(((IResource)corePackage))) {
									return true;
								} else {
									return false;
								}
							} else {
								return false;
							}
						} else {
							return false;
						}
						
					}
				} else {
					return false;
				}
				
			}
			
		}
		
		return false;
	}

}
