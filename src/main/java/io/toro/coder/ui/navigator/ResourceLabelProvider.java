/*
 * Builds styled labels for resource trees: getStyledText makes the name followed by a gray parent
 * path, and getText reuses it without styles. Images come from a wrapped WorkbenchLabelProvider,
 * which dispose releases before the base class.
 */
package io.toro.coder.ui.navigator;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Labels resources by name, followed in gray by the path of their parent, with their workbench image.
 */
public class ResourceLabelProvider extends LabelProvider implements IStyledLabelProvider
{
	private final WorkbenchLabelProvider workbenchLabelProvider = new WorkbenchLabelProvider();

	@Override
	public Image getImage(Object element)
	{
		return workbenchLabelProvider.getImage(element);
	}

	@Override
	public String getText(Object element)
	{
		return getStyledText(element).getString();
	}

	@Override
	public StyledString getStyledText(Object element)
	{
		if (!(element instanceof IResource resource))
		{
			// Non-resources fall back to toString and null to an empty label, so getText never
			// returns null.
			return new StyledString(element != null ? element.toString() : ""); //$NON-NLS-1$
		}
		StyledString text = new StyledString(resource.getName());
		// Projects, and the workspace root whose parent is null, get no qualifier. For example,
		// /p/src/A.java reads "A.java - p/src", because makeRelative drops the leading slash.
		if (resource.getParent() != null && resource.getType() != IResource.PROJECT)
		{
			text.append(" - " + resource.getParent().getFullPath().makeRelative(), StyledString.QUALIFIER_STYLER); //$NON-NLS-1$
		}
		return text;
	}

	@Override
	public void dispose()
	{
		workbenchLabelProvider.dispose();
		super.dispose();
	}
}
