package io.toro.coder.integrate.ui.resource;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.http.CoderHttpService;
import io.toro.coder.ui.util.ValidationUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ContainerGenerator;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

/**
 * A wizard that creates a file in a code folder of an Integrate package, by default in the folder of the resource
 * selected when it was opened, and opens it. A subclass gives the content in {@link #performFinish()} through
 * {@link #createFile(String, String, String, String, boolean)}.
 */
public abstract class AbstractNewFileWizard extends Wizard implements INewWizard
{
	protected IWorkbench workbench;
	protected IStructuredSelection selection = StructuredSelection.EMPTY;

	protected AbstractNewFileWizard(String title, ImageDescriptor imageDescriptor)
	{
		setWindowTitle(title);
		setDefaultPageImageDescriptor(imageDescriptor);
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
		this.workbench = workbench;
		// Kept non-null so the selection getters need no null check. An empty selection gives
		// empty Optionals.
		this.selection = selection != null ? selection : StructuredSelection.EMPTY;
	}

	/**
	 * @return the resource selected when the wizard was opened
	 */
	private Optional<IResource> getSelectedResource()
	{
		// An element that does not adapt to a resource, including an empty selection, gives empty.
		return Optional.ofNullable(Adapters.adapt(selection.getFirstElement(), IResource.class));
	}

	/**
	 * @return the file selected when the wizard was opened
	 */
	public Optional<IFile> getSelectedFile()
	{
		return getSelectedResource().filter(IFile.class::isInstance).map(IFile.class::cast);
	}

	/**
	 * @return the folder a new file goes to by default: the selected folder, the folder of the selected file, or the
	 *         code folder of the selected package
	 */
	public Optional<IContainer> getSelectedFolder()
	{
		return getSelectedResource().map(resource -> {
			if (resource instanceof IFile)
			{
				return resource.getParent();
			}
			// getFolder only makes a handle, so the code folder may not exist yet. The cast relies
			// on a package being a folder.
			if (CoderResourceUtil.isIntegratePackage(resource))
			{
				return ((IFolder) resource).getFolder(CoderResourceUtil.CODE_FOLDER);
			}
			// Every resource that is not a file is a container, so this cast holds.
			return (IContainer) resource;
		});
	}

	/**
	 * @return the Integrate instance of the selected resource
	 */
	public Optional<IntegrateInstance> getIntegrateInstance()
	{
		IntegrateInstanceStore store = getIntegrateInstanceStore();
		// Without the store service there is no instance. The lookup uses the full workspace path
		// of the selected resource.
		return store == null ? Optional.empty()
			: getSelectedResource().flatMap(resource -> store.getInstanceByLocation(resource.getFullPath().toString()));
	}

	public IntegrateInstanceStore getIntegrateInstanceStore()
	{
		return CoderServiceUtil.getBundleService(IntegrateInstanceStore.class);
	}

	public CoderHttpService getHttpService()
	{
		return CoderServiceUtil.getBundleService(CoderHttpService.class);
	}

	/**
	 * Opens a local file or a URL as UTF-8 text, telling the user if it cannot be read
	 *
	 * @return the reader, to be closed by the caller, or null if the source could not be opened
	 */
	protected InputStreamReader getInputStream(String source)
	{
		try
		{
			// Anything ValidationUtil accepts as a URL is trimmed and opened as a URL. Anything
			// else is opened as a local file path, untrimmed. On failure the user sees a dialog
			// and null comes back, so callers must check for null.
			InputStream input = ValidationUtil.isValidURL(source) ? new URI(source.trim()).toURL().openStream()
				: new FileInputStream(source);
			return new InputStreamReader(input, StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			ErrorDialog.openError(getShell(), "Error", String.format("Could not read '%s'", source),
				ExceptionUtil.createMultiStatus(e.getLocalizedMessage(), e));
			return null;
		}
	}

	/**
	 * Creates the file and opens it in its editor
	 *
	 * @see #createFile(String, String, String, String, boolean)
	 */
	protected boolean createFile(String content, String name, String extension, String location)
	{
		return createFile(content, name, extension, location, true);
	}

	/**
	 * Creates the file location/name.extension of the workspace with content, and the folders missing on the way, then
	 * reveals it, and opens it in its editor if open is set
	 *
	 * @param location the workspace path of the folder, e.g. /instance/package/code/api
	 * @return whether the file was created
	 */
	protected boolean createFile(String content, String name, String extension, String location, boolean open)
	{
		// For example, location "code/api", name "Orders" and extension "gloop" give
		// /code/api/Orders.gloop. makeAbsolute makes a relative location count from the workspace
		// root.
		IPath path = new Path(location).makeAbsolute().append(name).addFileExtension(extension);
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
		// Checked first so an existing file is reported in a dialog rather than failing inside the
		// workspace operation.
		if (file.exists())
		{
			MessageDialog.openError(getShell(), "Error", String.format("'%s' already exists", path));
			return false;
		}
		try
		{
			// The folders and the file are made in one workspace operation, so resource listeners
			// see one batch of changes.
			ResourcesPlugin.getWorkspace().run(monitor -> {
				new ContainerGenerator(path.removeLastSegments(1)).generateContainer(monitor);
				// Encodes with the charset the file gets from its container, so the editor reads
				// back the same text.
				byte[] bytes = content.getBytes(Charset.forName(file.getCharset()));
				// Not forced: creation fails if a file of that name is on disk but unknown to the
				// workspace.
				file.create(new ByteArrayInputStream(bytes), false, monitor);
			}, null);
		}
		catch (CoreException e)
		{
			ErrorDialog.openError(getShell(), "Error", String.format("Could not create '%s'", path), e.getStatus());
			return false;
		}
		// workbench is null if init was never called. With no active window the file is still
		// created and true is returned, but it is neither revealed nor opened.
		IWorkbenchWindow window = (workbench != null ? workbench : PlatformUI.getWorkbench()).getActiveWorkbenchWindow();
		if (window != null)
		{
			BasicNewResourceWizard.selectAndReveal(file, window);
			IWorkbenchPage page = window.getActivePage();
			if (open && page != null)
			{
				try
				{
					IDE.openEditor(page, file, true);
				}
				catch (PartInitException e)
				{
					// A file that cannot be opened still counts as created.
					ErrorDialog.openError(getShell(), "Error", String.format("Could not open '%s'", path), e.getStatus());
				}
			}
		}
		return true;
	}
}
