/*
 * Decides whether a service node in the navigator matches the search text. Code service metadata
 * is matched on its method name, other service metadata on its name, and service groups on their
 * class name. A null label, or any other element type, never matches.
 */
package io.toro.coder.gloop.ui.navigator;

import io.toro.coder.ui.navigator.filter.TextSearchFilter;
import io.toro.gloop.develop.model.GloopCodeServiceMetadata;
import io.toro.gloop.develop.model.GloopServiceGroup;
import io.toro.gloop.develop.model.GloopServiceMetadata;

import org.eclipse.ui.navigator.CommonViewer;

public class GloopTextSearchFilter implements TextSearchFilter {

	@Override
	public boolean filter(CommonViewer viewer, String searchText, Object parentElement, Object element) {
		
		// This branch comes first, so code service metadata is matched on its method name even if
		// it is also a GloopServiceMetadata.
		if (element instanceof GloopCodeServiceMetadata) {
			GloopCodeServiceMetadata serviceMetadata = (GloopCodeServiceMetadata)element;
			
			String label = serviceMetadata.getMethodName();
			// Only the label is lowercased. A label "GetUser" becomes "getuser", which contains
			// "user" but not "User".
			if (label != null && label.toLowerCase().contains(searchText)) {
				return true;
			} else {
				return false;
			}
			
		} else if (element instanceof GloopServiceMetadata) {

			GloopServiceMetadata gloopMetadata = (GloopServiceMetadata)element;
			
			String label = gloopMetadata.getName();
			if (label != null && label.toLowerCase().contains(searchText)) {
				return true;
			} else {
				return false;
			}
			
		} else if (element instanceof GloopServiceGroup) {
			
			GloopServiceGroup group = (GloopServiceGroup)element;
			
			String label = group.getServiceGroupClassName();
			if (label != null && label.toLowerCase().contains(searchText)) {
				return true;
			} else {
				return false;
			}
		}
		
		return false;
	}

}
