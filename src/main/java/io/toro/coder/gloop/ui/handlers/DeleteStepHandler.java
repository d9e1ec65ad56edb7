/*
 * Deletes the selected steps and acts on the selected removed-variable entries in one batch named
 * "Delete". Both kinds of operation go into a single batch that runs through the undo manager
 * once, so one undo reverses them all.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.core.operation.BatchOperation;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.operation.ModifyListOperation;
import io.toro.coder.gloop.ui.serviceviewer.RemovedVariableChild;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class DeleteStepHandler extends AbstractHandler {

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    GloopHandlerUtil.getActiveUndoManager(event).ifPresent(undoManager -> {
      BatchOperation.BatchOperationBuilder opBuilder = new BatchOperation.BatchOperationBuilder("Delete");
      IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
      // The filtered step list and the raw selection are read separately. Removed-variable entries
      // are not steps, so they are picked out of the raw selection below.
      List<StepObservable<?>> filteredList = GloopHandlerUtil.getFilteredSelectedSteps(event);
      if (!filteredList.isEmpty()) {
        // Several steps share one multi-step operation, and a single step uses the single-step
        // operation.
        if (filteredList.size() > 1) {
          opBuilder.addOperation(GloopOperationFactory.createDeleteSteps(filteredList));
        } else {
          opBuilder.addOperation(GloopOperationFactory.createDeleteStep(filteredList.get(0)));
        }
      }
      // Only RemovedVariableChild elements are kept, in selection order, so ordinary steps and
      // other elements are skipped here.
      List<RemovedVariableChild> removedVariables = Stream.of(selection.toArray())
          .filter(RemovedVariableChild.class::isInstance)
          .map(RemovedVariableChild.class::cast)
          .collect(Collectors.toList());
      if (!removedVariables.isEmpty()) {
        for (RemovedVariableChild removedVariable : removedVariables) {
          // Each entry adds one "Reload Property" operation on its parent's removed-variables
          // list, keyed by its removed-variable path. For example, two selected steps plus one
          // entry give a batch of one step-delete operation and one such list operation.
          opBuilder.addOperation(new ModifyListOperation(
              "Reload Property",
              removedVariable.getParent().getRemovedVariables(),
              removedVariable.getRemovedVariablePath(),
              false,
              path -> Arrays.equals(path, removedVariable.getRemovedVariablePath())));
        }
      }
      // Nothing is executed when the selection held neither steps nor removed-variable entries, so
      // no empty operation reaches the undo history.
      if (opBuilder.hasOperations()) {
        undoManager.execute(opBuilder.build());
      }
    });
    return null;
  }

}
