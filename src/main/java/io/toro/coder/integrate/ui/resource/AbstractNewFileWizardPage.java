package io.toro.coder.integrate.ui.resource;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.ui.wizard.AbstractCoderWizardPage;

import java.util.Optional;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * The page of an {@link AbstractNewFileWizard} where the user chooses the folder (a code folder of an Integrate
 * package or a folder below it) and the name of the new file.
 */
public abstract class AbstractNewFileWizardPage extends AbstractCoderWizardPage
{
	private static final String INVALID_LOCATION = "Not a valid location, must be inside a code folder";

	protected AbstractNewFileWizardPage(String pageName, String title, String description)
	{
		super(pageName, title, description);
	}

	/**
	 * @return the name of the new file, without extension
	 */
	public abstract String getFilename();

	/**
	 * @return the extension of the new file, e.g. gloop
	 */
	public abstract String getFileExtension();

	/**
	 * @return the workspace path of the folder of the new file
	 */
	public abstract String getLocation();

	protected abstract Text getLocationText();

	protected abstract Text getNameText();

	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		if (visible)
		{
			// The location is usually filled in from the selection: the name comes next
			Text text = getLocationText().getText().isBlank() ? getLocationText() : getNameText();
			// Only a visible field that its GridData does not exclude from the layout takes the
			// focus.
			if (text.isVisible() && !(text.getLayoutData() instanceof GridData data && data.exclude))
			{
				text.setFocus();
			}
		}
	}

	/**
	 * @param location a workspace path
	 * @return whether location is the code folder of an Integrate package or a folder, maybe not yet created, below it
	 */
	protected boolean isValidLocation(String location)
	{
		// Rejects strings that do not form a workspace path before they are turned into a Path.
		if (location == null || !Path.ROOT.isValidPath(location))
		{
			return false;
		}
		IPath path = new Path(location).makeAbsolute();
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// At least three segments are needed, for example /instance/package/code. An existing
		// member that is not a folder is refused. A missing one passes, since createFile generates
		// the folders.
		if (path.segmentCount() < 3 || root.findMember(path) != null && !(root.findMember(path) instanceof IFolder))
		{
			return false;
		}
		IFolder folder = root.getFolder(path);
		return CoderResourceUtil.isCodeFolder(folder) || CoderResourceUtil.isCodePackageFolder(folder);
	}

	/**
	 * Checks name as the name of the new file in {@link #getLocation()}, showing the error if it is not valid
	 *
	 * @return whether name is an identifier, as namespaces and class names need, of no file yet
	 */
	protected boolean isValidateName(String name)
	{
		// "Order_1" passes; "1Order", "my-order" and an empty or null name fail.
		if (!isIdentifier(name))
		{
			updateErrorMessage("Name must start with a letter, '_' or '$', followed by letters, digits, '_' or '$'");
			return false;
		}
		// If the location is not a valid path, the existence check is skipped and the name passes.
		// The location has its own check.
		if (Path.ROOT.isValidPath(getLocation()))
		{
			IPath path = new Path(getLocation()).makeAbsolute().append(name).addFileExtension(getFileExtension());
			// Matches any resource at that path, not only a file.
			if (ResourcesPlugin.getWorkspace().getRoot().exists(path))
			{
				updateErrorMessage(String.format("'%s' already exists", path));
				return false;
			}
		}
		return true;
	}

	/**
	 * @see #selectWorkspaceLocation(boolean)
	 */
	protected Optional<String> selectWorkspaceLocation()
	{
		return selectWorkspaceLocation(false);
	}

	/**
	 * Lets the user choose a valid location in the workspace
	 *
	 * @param limitToSelectedIntegrateInstance whether to offer only the folders of the Integrate instance of the
	 *            resource selected when the wizard was opened
	 * @return the workspace path of the folder chosen, empty if the dialog was cancelled
	 */
	protected Optional<String> selectWorkspaceLocation(boolean limitToSelectedIntegrateInstance)
	{
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(getShell(), new WorkbenchLabelProvider(),
			new WorkbenchContentProvider());
		dialog.setTitle("Select Location");
		dialog.setMessage("Choose a folder inside a code folder:");
		// Falls back to the whole workspace when no instance is found for the selection.
		dialog.setInput(limitToSelectedIntegrateInstance ? getCoderWizard().getIntegrateInstance()
			.<IContainer> map(instance -> root.getProject(instance.getName())).orElse(root) : root);
		dialog.setComparator(new ViewerComparator());
		dialog.setAllowMultiple(false);
		dialog.addFilter(new ViewerFilter()
		{
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element)
			{
				// Shows only accessible containers, so files and closed projects are hidden. The
				// validator below enables OK only for a valid location.
				return element instanceof IContainer container && container.isAccessible();
			}
		});
		dialog.setValidator(selection -> selection.length == 1 && selection[0] instanceof IResource resource
			&& isValidLocation(resource.getFullPath().toString()) ? Status.OK_STATUS : Status.error(INVALID_LOCATION));
		// Preselects the current location only if it is valid and exists.
		if (isValidLocation(getLocation()))
		{
			IResource current = root.findMember(getLocation());
			if (current != null)
			{
				dialog.setInitialSelection(current);
			}
		}
		// Cancel, or a result that is not a resource, gives empty.
		if (dialog.open() != Window.OK || !(dialog.getFirstResult() instanceof IResource resource))
		{
			return Optional.empty();
		}
		return Optional.of(resource.getFullPath().toString());
	}

	private static boolean isIdentifier(String name)
	{
		if (name == null || name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0)))
		{
			return false;
		}
		return name.chars().skip(1).allMatch(Character::isJavaIdentifierPart);
	}
}
