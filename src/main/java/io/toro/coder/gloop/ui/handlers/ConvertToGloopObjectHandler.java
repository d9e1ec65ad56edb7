/*
 * Applies the convert-to choice to every filtered selected object through the undo manager: the
 * type array flips each object's array flag, and any other type converts all of them to that type
 * in one operation. An empty selection, or no undo manager or resolver, makes the command a no-op
 * that returns null.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.core.operation.BatchOperation;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.jface.viewers.TreePath;

public class ConvertToGloopObjectHandler extends AbstractHandler {

    public Object execute(ExecutionEvent event) throws ExecutionException {
        GloopHandlerUtil.getActiveUndoManager(event).ifPresent(undoManager -> {
            GloopHandlerUtil.getActiveGloopResolver(event).ifPresent(gloopResolver -> {
                List<GloopObjectObservable<?>> objects = GloopHandlerUtil.getFilteredSelectedGloopObjects(event);
                if (!objects.isEmpty()) {
                    // Tree paths are taken before the operation runs, so they describe the
                    // selection as it was and can be reselected afterwards.
                    TreePath[] oldSelection = objects.stream()
                            .map(o -> GloopUtil.getPath(o, false))
                            .map(path -> new TreePath(path))
                            .toArray(TreePath[]::new);

                    String type = event.getParameter("io.toro.coder.gloop.ui.commands.AddGloopObject.type");
                    if ("array".equals(type)) {
                        BatchOperation.BatchOperationBuilder opBuilder = new BatchOperation.BatchOperationBuilder("Toggle Array");
                        for (GloopObjectObservable<?> object : objects) {
                            // Each object flips on its own, so in a mixed selection arrays become
                            // non-arrays and vice versa; batching makes the whole toggle one undo
                            // step.
                            opBuilder.addOperation(GloopOperationFactory.createSetProperty(object,"array",!object.isArray()));
                        }
                        undoManager.execute(opBuilder.build());
                    }
                    else {
                        IUndoableOperation op = GloopOperationFactory.createConvertTo(objects, type);
                        undoManager.execute(op);

                        // Only the conversion branch restores the earlier selection in the model
                        // viewer.
                        GloopHandlerUtil.getActiveGloopModelViewer(event).ifPresent(modelViewer -> {
                            modelViewer.select(oldSelection);
                        });
                    }
                }
            });
        });
        return null;
    }

}
