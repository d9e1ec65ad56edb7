/*
 * Moves the selected Gloop objects, or failing that the selected array items, in the direction
 * named by the command's Move.direction parameter. The move runs as an undoable operation through
 * the active part's UndoManager. Afterwards the moved elements are revealed and reselected in the
 * active model viewer. If no undo manager is found, nothing happens.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.core.model.GloopArrayItem;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.StructuredSelection;

public class MoveGloopPropertyHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		// Get the active undo manager
		GloopHandlerUtil.getActiveUndoManager(event).ifPresent(undoManager -> {

			// Get current parameters
			final String direction = event.getParameter("io.toro.coder.gloop.ui.commands.Move.direction");
			
			// Handle objects first
			List<GloopObjectObservable<?>> selection = GloopHandlerUtil.getFilteredSelectedGloopObjects(event);
			// Objects take precedence: array items are considered only when no object survives
			// filtering, so a mixed selection moves just the objects.
			if (!selection.isEmpty()) {
				undoManager.execute(GloopOperationFactory.createMoveGloopObjects(selection, direction));
				// Update viewer
				GloopHandlerUtil.getActiveGloopModelViewer(event).ifPresent(modelViewer -> {
					// Reselecting the same elements after the move keeps them as the current
					// selection, so a repeated move command acts on them again.
					modelViewer.getViewer().reveal(selection);
					modelViewer.getViewer().setSelection(new StructuredSelection(selection));
				});
			}
			else {
				// Handle array items
				List<GloopArrayItem> items = GloopHandlerUtil.getFilteredSelectedArrayItems(event);
				// Array items
				if (!items.isEmpty()) {
					undoManager.execute(GloopOperationFactory.createMoveArrayItems(items, direction));
					// Update viewer
					GloopHandlerUtil.getActiveGloopModelViewer(event).ifPresent(modelViewer -> {
						modelViewer.getViewer().reveal(items);
						modelViewer.getViewer().setSelection(new StructuredSelection(items));
					});
				}
			}
		});
		return null;
	}
}
