/*
 * Opens a single-selection tree dialog rooted at the workspace root, sorted by label, that lists
 * only accessible projects and folders. It returns the chosen resource wrapped in an Optional, or
 * an empty one when nothing was chosen.
 */
package io.toro.coder.ui.navigator;

import java.util.Optional;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Dialogs over the workspace tree.
 */
public final class NavigatorUtil
{
	private NavigatorUtil()
	{
	}

	/**
	 * Lets the user choose a project or folder of the workspace
	 *
	 * @return the container chosen, empty if the dialog was cancelled
	 */
	public static Optional<IResource> browseWorkspace(Shell shell)
	{
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(shell, new WorkbenchLabelProvider(),
			new WorkbenchContentProvider());
		dialog.setTitle("Browse Workspace"); //$NON-NLS-1$
		dialog.setMessage("Choose a folder:"); //$NON-NLS-1$
		dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
		dialog.setComparator(new ViewerComparator());
		dialog.setAllowMultiple(false);
		// Files and closed or missing containers are filtered out. A filtered element also hides
		// its subtree, so only accessible containers can be picked.
		dialog.addFilter(new ViewerFilter()
		{
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element)
			{
				return element instanceof IContainer container && container.isAccessible();
			}
		});
		// Cancelling, or a first result that is not a resource, yields an empty Optional; the
		// pattern variable resource is bound only on the other branch.
		if (dialog.open() != Window.OK || !(dialog.getFirstResult() instanceof IResource resource))
		{
			return Optional.empty();
		}
		return Optional.of(resource);
	}
}
