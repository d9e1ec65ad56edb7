/*
 * Toggles whether the selected variables of the mapper's context step are hidden. For each
 * selected gloop object it builds the object's path. If that path is already in the step's
 * removed-variables list, it runs a reload operation; otherwise it runs an unload. When no gloop
 * object is selected, it gathers the RemovedVariableChild entries in the selection instead and
 * reloads them. All changes go through the active undo manager, so without one the handler does
 * nothing.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.core.operation.BatchOperation;
import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.operation.ModifyListOperation;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.serviceviewer.RemovedVariableChild;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class UnloadPropertyHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		GloopHandlerUtil.getActiveUndoManager(event).ifPresent(undoManager -> {

			Optional<GloopObjectObservable<?>> selectedObject = GloopHandlerUtil.getSelectedGloopObject(event);

			if (selectedObject.isPresent()) {
				GloopHandlerUtil.getActiveGloopMapper(event).ifPresent(mapper -> {
					List<GloopObjectObservable<?>> filteredList = GloopHandlerUtil
							.getFilteredSelectedGloopObjects(event);

					AbstractContextEditingStepObservable<?> contextStep = mapper.getInput();

					// Each object is decided on its own, so a mixed selection can reload some
					// variables and unload others in the same run.
					for (GloopObjectObservable<?> selectedObj : filteredList) {
						// The path is a String array, so later matches use Arrays.equals to
						// compare content, since array equals would only compare identity.
						String[] objectPath = GloopUtil.getPath(selectedObj, false);

						// Reload variable if it is removed
						if (contextStep.getRemovedVariables().stream()
								.anyMatch(path -> Arrays.equals(path, objectPath))) {
							undoManager.execute(GloopOperationFactory.createReloadProperty(
									contextStep.getRemovedVariables(), objectPath));
						} else {
							undoManager.execute(GloopOperationFactory.createUnloadProperty(
									contextStep.getRemovedVariables(), objectPath));
						}
					}
				});
			} else {
				IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
				List<RemovedVariableChild> removedVariables = Stream.of(selection.toArray())
						.filter(RemovedVariableChild.class::isInstance).map(RemovedVariableChild.class::cast)
						.collect(Collectors.toList());

				if (!removedVariables.isEmpty()) {
					// The reloads are grouped into one batch, so a single undo restores every
					// variable that was reloaded here.
					BatchOperation.BatchOperationBuilder opBuilder = new BatchOperation.BatchOperationBuilder(
							"Reload Property");

					for (RemovedVariableChild removedVariable : removedVariables) {
						// Each operation targets the parent step's removed-variables list. Its
						// predicate picks the entry whose content equals this child's path, for
						// example {"a","b"} matches a stored {"a","b"} even when the arrays are
						// different objects.
						opBuilder.addOperation(new ModifyListOperation<>("Reload Property",
								removedVariable.getParent().getRemovedVariables(),
								removedVariable.getRemovedVariablePath(), false,
								path -> Arrays.equals(path, removedVariable.getRemovedVariablePath())));
					}

					if (opBuilder.hasOperations()) {
						undoManager.execute(opBuilder.build());
					}
				}
			}
		});

		// Handlers return null because the command produces no result value.
		return null;
	}

}
