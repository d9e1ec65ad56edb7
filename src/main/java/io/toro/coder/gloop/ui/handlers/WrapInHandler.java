/*
 * Wraps the selected steps in a new step whose kind comes from the command's type parameter, for
 * example "iterate". The wrap is a single undoable operation. The viewer then scrolls to the
 * wrapped steps and selects them again.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.core.model.BlockStepChildObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.StructuredSelection;

public class WrapInHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		GloopHandlerUtil.getActiveUndoManager(event).ifPresent(undoManager -> {

			String type = event.getParameter("io.toro.coder.gloop.ui.commands.WrapIn.type");

			// Mapline steps and children of block steps are left out of the wrap. If nothing
			// remains after filtering, the handler returns before touching the undo stack or the
			// viewer.
			List<StepObservable<?>> selection = GloopHandlerUtil.getFilteredSelectedSteps(event).stream()
					.filter(step -> !(step instanceof MaplineStepObservable))
					.filter(step -> !(step instanceof BlockStepChildObservable)).collect(Collectors.toList());

			if (!selection.isEmpty()) {
				undoManager.execute(GloopOperationFactory.createWrapIn(selection, type));
			} else {
				return;
			}

			GloopHandlerUtil.getActiveGloopServiceViewer(event).ifPresent(gloopViewer -> {
				// The same step objects that were wrapped are revealed and selected again, so the
				// user keeps their selection after the structure changes.
				gloopViewer.getViewer().reveal(new StructuredSelection(selection));
				gloopViewer.getViewer().setSelection(new StructuredSelection(selection));
			});
		});

		return null;
	}

}
