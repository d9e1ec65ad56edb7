/*
 * Moves the selected steps in the direction from the Move.direction parameter as one operation on
 * the active UndoManager. It then reveals and reselects those steps in the active service viewer.
 * Nothing happens when there is no undo manager or no step survives getFilteredSelectedSteps.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.StructuredSelection;

public class MoveStepHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		// Get the active undo manager
		GloopHandlerUtil.getActiveUndoManager(event).ifPresent(undoManager -> {

			// Get current parameters
			final String direction = event.getParameter("io.toro.coder.gloop.ui.commands.Move.direction");
			
			// Handle steps
			List<StepObservable<?>> selection = GloopHandlerUtil.getFilteredSelectedSteps(event);
			// Selected elements that are not steps themselves but adapt to one are included,
			// because getFilteredSelectedSteps adapts before filtering.
			if (!selection.isEmpty()) {
				undoManager.execute(GloopOperationFactory.createMoveSteps(selection, direction));

				GloopHandlerUtil.getActiveGloopServiceViewer(event).ifPresent(gloopViewer -> {
					gloopViewer.getViewer().reveal(new StructuredSelection(selection));
					gloopViewer.getViewer().setSelection(new StructuredSelection(selection));
				});
			}
		});
		return null;
	}
}
