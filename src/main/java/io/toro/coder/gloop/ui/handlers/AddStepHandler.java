/*
 * Runs the add-step command: a blank step type opens the add-step quick menu at the triggering
 * widget, while a set type builds a step of that type and inserts it, undoably, next to the
 * selected invokeable. The parent and position are derived from the selection, then the new step
 * is selected in the service viewer if one is active. Nothing happens without an undo manager or a
 * selected invokeable.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.NestableStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.ui.util.UriQuickMenuCreator;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.actions.QuickMenuCreator;

public class AddStepHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        if (StringUtils.isNotBlank(event.getParameter("io.toro.coder.gloop.ui.commands.Step.type"))) {
            GloopHandlerUtil.getActiveUndoManager(event).ifPresent(undoManager -> {
                GloopHandlerUtil.getSelectedInvokeable(event).ifPresent(invokeable -> {
                    InvokeableObservable<?> parent = null;
                    // Selecting a service or nestable step makes it the parent and keeps index at
                    // -1, which is passed as is to the operation factory.
                    int index = -1;
                    if (invokeable instanceof GloopServiceObservable || invokeable instanceof NestableStepObservable) {
                        parent = invokeable;
                    }
                    else {
                        if (invokeable instanceof MaplineStepObservable) {
                            // A mapline is swapped for its parent so the new step is placed
                            // relative to the step that holds the mapline.
                            invokeable = invokeable.getParent();
                        }
                        // Should always be a step
                        parent = ((StepObservable<?>)invokeable).getParent();

                        if (parent instanceof GloopServiceObservable) {
                            // Example: parent steps s0, s1, s2 with s1 selected gives indexOf 1
                            // plus 1, so insertion at 2, right after s1; a step not in the list
                            // gives -1 plus 1, so 0. Any other parent kind leaves index at -1.
                            index = ((GloopServiceObservable)parent).getSteps().indexOf(invokeable)+1;
                        }
                        else if (parent instanceof NestableStepObservable) {
                            index = ((NestableStepObservable)parent).getSteps().indexOf(invokeable)+1;
                        }
                    }
                    String type = event.getParameter("io.toro.coder.gloop.ui.commands.Step.type");
                    StepObservable<?> step = GloopObservableFactory.makeStepFromType(type);
                    // An unknown type yields null from the factory and the command silently adds
                    // nothing.
                    if (step != null) {
                        IUndoableOperation op = GloopOperationFactory.createAddStep(parent, step, index);
                        undoManager.execute(op);
                        GloopHandlerUtil.getActiveGloopServiceViewer(event).ifPresent(gloopViewer -> {
                            gloopViewer.getViewer().setSelection(new StructuredSelection(step));
                        });
                    }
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
                "menu:io.toro.coder.gloop.ui.editor.GloopServiceEditor.addStep");
        creator.createMenu();
    }

}
