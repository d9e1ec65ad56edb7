/*
 * Supplies names, icons and styled text for service-tree nodes: CoderResource entries, service
 * groups, service metadata, and the core package's "code" folder, which is shown as "models". For
 * service metadata, getText delegates to getStyledText, so the plain label is the method signature
 * rather than the name. Elements of other types get null text and a null image.
 */
package io.toro.coder.gloop.ui.navigator;

import io.toro.coder.filesystem.api.CoderResource;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.ui.util.ContentAssistUtil;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.gloop.develop.model.GloopServiceGroup;
import io.toro.gloop.develop.model.GloopServiceMetadata;

import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

public class CoderNavigatorGloopLabelProvider extends LabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

	@Override
	public String getText(Object element) {
		
		if (element instanceof CoderResource) {
			return ((CoderResource)element).getName();
		} else if (element instanceof GloopServiceGroup) {
			return ((GloopServiceGroup)element).getName();
		} else if (element instanceof GloopServiceMetadata) {
			// getStyledText handles this type in its first branch without calling back here, so
			// the two methods do not loop.
			return getStyledText(element).getString();
		} else if (element instanceof IFolder) {
			IFolder folder = (IFolder)element;
			// Only a folder named "code" inside a core package is renamed. Every other folder gets
			// null text.
			if (CoderResourceUtil.isIntegrateCorePackageFolder(folder) && folder.getName().equals("code")) {
				return "models";
			}
		}
		
		return null;
	}
	
	@Override
	public Image getImage(Object element) {
		
		if (element instanceof CoderResource) {
			CoderResource resource = (CoderResource)element;
			// A directory named "services" gets the plain folder icon and other directories get
			// the package icon. A CoderResource that is not a directory gets no image.
			if (resource.getType().equals("directory") && resource.getName().equals("services")) {
				return CoderUIPlugin.getImage(Images.FOLDER);
			} else if (resource.getType().equals("directory")) {
				return CoderUIPlugin.getImage(Images.JAVA_PACKAGE);
			}
		} else if (element instanceof GloopServiceGroup) {
			return CoderUIPlugin.getImage(Images.GROOVY_CLASS);
		} else if (element instanceof GloopServiceMetadata) {
			return CoderUIPlugin.getImage(Images.GROOVY_METHOD);
		}
		
		return null;
	}
	
	@Override
	public StyledString getStyledText(Object element) {
		
		if (element instanceof GloopServiceMetadata) {
			return ContentAssistUtil.getMethodSignature((GloopServiceMetadata)element, false, false);
		}
		
		String text = getText(element);
		// Null text becomes an empty StyledString, so this method never returns null.
		if (text != null) {
			return new StyledString(text);
		} else {
			return new StyledString();
		}
	}
	
	

}
