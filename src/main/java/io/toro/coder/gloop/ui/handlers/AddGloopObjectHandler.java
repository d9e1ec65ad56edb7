/*
 * Runs the add-object command in one of two modes chosen by the type parameter: blank opens a
 * quick menu of add-object items at the triggering widget, and non-blank creates an object of that
 * registered type and inserts it through the active undo manager. Insertion needs an undo manager,
 * a resolver and a selected object together; if any is absent the command does nothing. After
 * insertion the model viewer, when present, starts name editing on the new object. The method
 * always returns null.
 */
package io.toro.coder.gloop.ui.handlers;

import com.google.common.base.Objects;

import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.ui.util.UriQuickMenuCreator;
import io.toro.gloop.object.GloopObjectRegistry;
import io.toro.gloop.object.property.GloopObject;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.actions.QuickMenuCreator;

public class AddGloopObjectHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        if (StringUtils.isNotBlank(event.getParameter("io.toro.coder.gloop.ui.commands.AddGloopObject.type"))) {
            GloopHandlerUtil.getActiveUndoManager(event).ifPresent(undoManager -> {
                GloopHandlerUtil.getActiveGloopResolver(event).ifPresent(gloopResolver -> {
                    GloopHandlerUtil.getSelectedGloopObject(event).ifPresent(objectObservable -> {
                        GloopModelObservable parentModel = null;
                        // The index stays -1 when the selected object is itself a model; that
                        // value goes unchanged to the operation factory.
                        int index = -1;
                        // If not a model, then determine appropriate parent
                        if (!(objectObservable instanceof GloopModelObservable)) {
                            parentModel = objectObservable.getParent();
                            // Insert after the selected property, or at the end if it is not found
                            index = 0;
                            for (GloopObject<?> p : parentModel.getGloopObject().getGloopProperties()) {
                                ++index;
                                // Matching is by name through Guava's null-safe equals, so the
                                // first property sharing the selected name wins.
                                if (Objects.equal(p.getName(),objectObservable.getName())) {
                                    break;
                                }
                            }
                        }
                        else {
                            parentModel = (GloopModelObservable)objectObservable;
                        }
                        GloopObjectObservable<?> childObject = GloopObservableFactory.make(gloopResolver,true,null,getGloopObject(event));
                        IUndoableOperation op = GloopOperationFactory.createAddGloopObject(parentModel,childObject,index);
                        // Running through the undo manager rather than directly makes the
                        // insertion undoable.
                        undoManager.execute(op);
                        // Start editing the name of the newly created object
                        GloopHandlerUtil.getActiveGloopModelViewer(event).ifPresent(modelViewer -> {
                            modelViewer.editPropertyName(childObject);
                        });
                    });
                });
            });
        }
        else {
            showQuickMenu(event);
        }
        return null;
    }

    private void showQuickMenu(ExecutionEvent event) {
        Widget triggerWidget = null;
        if (event.getTrigger() instanceof Event) {
            triggerWidget = ((Event)event.getTrigger()).widget;
        }
        QuickMenuCreator creator = new UriQuickMenuCreator(triggerWidget,
                "menu:io.toro.coder.gloop.ui.editor.GloopModelEditor.addGloopObject");
        creator.createMenu();
    }

    /**
     * Resolves the command's type parameter against GloopObjectRegistry; the result is what the
     * new child object is built from.
     */
    public GloopObject<?> getGloopObject(ExecutionEvent event) {
        String type = event.getParameter("io.toro.coder.gloop.ui.commands.AddGloopObject.type");
        return GloopObjectRegistry.getRegisteredObjectByType(type);
    }

}
