/*
 * Deletes the selected Gloop objects through the undo manager. It uses a multi-object operation
 * for several objects and a single-object operation otherwise, and it requires both an undo
 * manager and a selected object.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;

public class DeleteGloopObjectHandler extends AbstractHandler {

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    GloopHandlerUtil.getActiveUndoManager(event).ifPresent(undoManager -> {
      GloopHandlerUtil.getSelectedGloopObject(event).ifPresent(object -> {
        List<GloopObjectObservable<?>> filteredList = GloopHandlerUtil
            .getFilteredSelectedGloopObjects(event);
        IUndoableOperation op = null;
        // Two or more filtered objects go into one operation, so they are undone together. A
        // single object uses the single-object operation.
        if (filteredList.size() > 1) {
          op = GloopOperationFactory.createDeleteGloopObjects(filteredList);
        } else {
          op = GloopOperationFactory.createDeleteGloopObject(filteredList.get(0));
        }
        undoManager.execute(op);
      });
    });
    return null;
  }

}
