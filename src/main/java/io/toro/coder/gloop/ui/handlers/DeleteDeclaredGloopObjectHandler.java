/*
 * Deletes, as one undoable operation on the mapper's input, the selected Gloop objects that
 * descend from declared variables. It runs only when an undo manager, a mapper and a selected
 * object are all present.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class DeleteDeclaredGloopObjectHandler extends AbstractHandler {

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    GloopHandlerUtil.getActiveUndoManager(event).ifPresent(undoManager -> {
      GloopHandlerUtil.getActiveGloopMapper(event).ifPresent(mapper -> {
        // The single selected object only gates the command. The objects actually deleted come
        // from the full filtered selection below.
        GloopHandlerUtil.getSelectedGloopObject(event).ifPresent(object -> {
          // Selected objects that are not declared-variable descendants are dropped, so a mixed
          // selection deletes only the qualifying objects.
          List<GloopObjectObservable<?>> filteredList = GloopHandlerUtil
              .getFilteredSelectedGloopObjects(event)
              .stream()
              .filter(GloopUtil::isDeclaredVariableDescendant)
              .collect(Collectors.toList());
          undoManager.execute(GloopOperationFactory.createDeleteDeclaredGloopObject(mapper
              .getInput(), filteredList));
        });
      });
    });
    return null;
  }

}
