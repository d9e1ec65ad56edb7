/*
 * Deletes the set step that the active mapper holds for the selected Gloop object, as an undoable
 * operation. Nothing happens when there is no undo manager, selected object, mapper or matching
 * set step.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.core.model.SetStepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;

import java.util.Optional;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class DeleteSetStepHandler extends AbstractHandler {

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    GloopHandlerUtil.getActiveUndoManager(event).ifPresent(undoManager -> {
      GloopHandlerUtil.getSelectedGloopObject(event).ifPresent(object -> {
        GloopHandlerUtil.getActiveGloopMapper(event).ifPresent(mapper -> {
          // The search covers only the mapper's line steps for one tied to the selected object.
          Optional<SetStepObservable> setStep = GloopUtil.findSetStep(
              mapper.getLineSteps(), object);
          if (setStep.isPresent()) {
            // The set step is removed through the mapline-step delete operation, registered with
            // the undo manager so it can be undone.
            undoManager.execute(GloopOperationFactory.createDeleteMaplineStep(setStep.get()));
          }
        });
      });
    });
    return null;
  }

}
