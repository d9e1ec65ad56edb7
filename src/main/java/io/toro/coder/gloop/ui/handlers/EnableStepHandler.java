/*
 * Flips the enabled flag of each selected step through the active undo manager. Each step is
 * inverted from its own current state, so in a mixed selection the enabled and disabled steps swap
 * rather than all ending up the same. Several steps are grouped into one batch so a single undo
 * restores them all.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.core.operation.BatchOperation;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;

public class EnableStepHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		GloopHandlerUtil.getActiveUndoManager(event).ifPresent(undoManager -> 
			GloopHandlerUtil.getSelectedStep(event).ifPresent(step -> {
				List<StepObservable<?>> filteredList = GloopHandlerUtil.getSelectedSteps(event);
				IUndoableOperation op = null;
                if (filteredList.size() > 1) {
                		op = new BatchOperation.BatchOperationBuilder("Set Enabled")
                				.addAll(ops -> filteredList.forEach(s ->
                					ops.add(GloopOperationFactory.createSetProperty(s, "enabled", !s.isEnabled())))).build();
                } else {
                		// A single step gets a plain property operation without a batch wrapper.
                		op = GloopOperationFactory.createSetProperty(filteredList.get(0), "enabled", !filteredList.get(0).isEnabled());
                }
                undoManager.execute(op);
			}));
		return null;
	}

}
