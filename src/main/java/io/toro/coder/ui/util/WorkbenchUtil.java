package io.toro.coder.ui.util;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Finds, opens and shows parts of the active workbench page. To be called in the UI thread.
 */
public final class WorkbenchUtil
{
	private WorkbenchUtil()
	{
	}

	/**
	 * @return the active page of the active workbench window
	 */
	public static Optional<IWorkbenchPage> getActivePage()
	{
		// PlatformUI.getWorkbench throws IllegalStateException when the workbench is not running.
		if (!PlatformUI.isWorkbenchRunning())
		{
			return Optional.empty();
		}
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// Empty when no workbench window is active or the window has no page.
		return Optional.ofNullable(window).map(IWorkbenchWindow::getActivePage);
	}

	/**
	 * @return the active part of the active page
	 */
	public static Optional<IWorkbenchPart> getActivePart()
	{
		return getActivePage().map(IWorkbenchPage::getActivePart);
	}

	/**
	 * @return the active part of the active page when it is the part of that id
	 */
	public static Optional<IWorkbenchPart> getActivePart(String id)
	{
		// A null id matches only a part whose site id is also null.
		return getActivePart().filter(part -> Objects.equals(id, part.getSite().getId()));
	}

	/**
	 * @return the active editor of the active page
	 */
	public static Optional<IEditorPart> getActiveEditor()
	{
		return getActivePage().map(IWorkbenchPage::getActiveEditor);
	}

	/**
	 * @return the resource the user works on: the one selected in the active part, or else the input of the active
	 *         editor
	 */
	public static Optional<IResource> getActiveResource()
	{
		Optional<IWorkbenchPart> part = getActivePart();
		// Editors are skipped here; their resource comes from their input below. A part may have
		// no selection provider.
		if (part.isPresent() && !(part.get() instanceof IEditorPart) && part.get().getSite().getSelectionProvider() != null)
		{
			ISelection selection = part.get().getSite().getSelectionProvider().getSelection();
			// Only the first element of a multi-selection counts.
			if (selection instanceof IStructuredSelection structured && !structured.isEmpty())
			{
				// Takes elements that are resources or adapt to one.
				IResource resource = Adapters.adapt(structured.getFirstElement(), IResource.class);
				if (resource != null)
				{
					return Optional.of(resource);
				}
			}
		}
		// Also reached when a view is active but gives no resource. Empty when the editor's input
		// is not a workspace resource.
		return getActiveEditor().map(editor -> ResourceUtil.getResource(editor.getEditorInput()));
	}

	/**
	 * @param restore whether to restore the editor if it was not created yet
	 * @return the editor of input opened in the active page
	 */
	public static Optional<IEditorPart> findEditor(IEditorInput input, boolean restore)
	{
		// A null editor id with MATCH_INPUT matches by input alone. Editors that are not yet
		// restored give null when restore is false and are skipped.
		return getActivePage().flatMap(page -> Arrays.stream(page.findEditors(input, null, IWorkbenchPage.MATCH_INPUT))
			.map(reference -> reference.getEditor(restore))
			.filter(Objects::nonNull)
			.findFirst());
	}

	/**
	 * @param restore whether to restore the view if it was not created yet
	 * @return the view of that id opened in the active page
	 */
	public static Optional<IViewPart> findView(String id, boolean restore)
	{
		// Empty when the view is not open, or when it is not yet created and restore is false.
		return getActivePage().map(page -> page.findViewReference(id))
			.map((IViewReference reference) -> reference.getView(restore));
	}

	/**
	 * Shows and activates the view of that id in the active page, opening it if needed
	 *
	 * @return the view, empty if it could not be opened
	 */
	public static Optional<IViewPart> showView(String id)
	{
		// Unlike openEditor, a failure here is only logged, not shown to the user.
		return getActivePage().map(page -> {
			try
			{
				return page.showView(id);
			}
			catch (PartInitException e)
			{
				StatusManager.getManager().handle(e.getStatus(), StatusManager.LOG);
				// A null result maps to an empty Optional.
				return null;
			}
		});
	}

	/**
	 * Opens the file of input in its default editor, or activates the editor it is open in
	 *
	 * @return the editor, empty if it could not be opened
	 */
	public static Optional<IEditorPart> openEditor(IFileEditorInput input)
	{
		return getActivePage().map(page -> {
			try
			{
				// Opens the file in the default editor for its name.
				return IDE.openEditor(page, input.getFile());
			}
			catch (PartInitException e)
			{
				// The failure is logged and also shown to the user.
				StatusManager.getManager().handle(e.getStatus(), StatusManager.LOG | StatusManager.SHOW);
				return null;
			}
		});
	}

	/**
	 * Opens input in the editor of that id, or activates the editor it is open in
	 *
	 * @return the editor, empty if it could not be opened
	 */
	public static Optional<IEditorPart> openEditor(IEditorInput input, String editorId)
	{
		return getActivePage().map(page -> {
			try
			{
				return page.openEditor(input, editorId);
			}
			catch (PartInitException e)
			{
				// The failure is logged and also shown to the user.
				StatusManager.getManager().handle(e.getStatus(), StatusManager.LOG | StatusManager.SHOW);
				return null;
			}
		});
	}
}
