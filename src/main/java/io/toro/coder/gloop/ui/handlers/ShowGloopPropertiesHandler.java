/*
 * Selects the whole service or model in the active viewer, then opens the Properties view so it
 * shows that element.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.ui.modelviewer.GloopModelViewer;
import io.toro.coder.gloop.ui.serviceviewer.GloopServiceViewer;
import io.toro.coder.ui.util.WorkbenchUtil;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

public class ShowGloopPropertiesHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchPart activePart = HandlerUtil.getActivePart(event);
		// The service viewer is checked first, so a part that adapts to both viewer types is
		// treated as a service viewer.
		if (activePart.getAdapter(GloopServiceViewer.class) != null) {
			GloopServiceViewer gloopViewer = activePart.getAdapter(GloopServiceViewer.class);
			gloopViewer.getViewer().setSelection(new StructuredSelection(gloopViewer.getGloopService()));
			
		} else if (activePart.getAdapter(GloopModelViewer.class) != null) {
			GloopModelViewer modelViewer = activePart.getAdapter(GloopModelViewer.class);
			// A model viewer with no model keeps its current selection, and the Properties view is
			// still opened.
			if (modelViewer.getGloopModel() != null) {
				modelViewer.getViewer().setSelection(new StructuredSelection(modelViewer.getGloopModel()));
			}
		}
		
		// The view is shown whichever branch ran. A PartInitException is ignored, so the command
		// still returns normally.
		WorkbenchUtil.getActivePage().ifPresent(page -> {
			try {
				page.showView("org.eclipse.ui.views.PropertySheet");
			} catch (PartInitException e) {
			}
		});
		
		return null;
	}

}
