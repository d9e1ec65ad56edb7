/*
 * Content-assist proposal that inserts a call to a logging method and then prompts for the message
 * to log. The inherited apply inserts the invoke step and returns a selection. This class reads
 * the inserted invoke step from that selection and opens an expression dialog against the step's
 * input context. If the user confirms, it adds a "message" set line to the step's inputs as a
 * second undoable operation. The proposal's label is the plain method name.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.logging;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.SetStepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.mapper.SetStepExpressionDialog;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.invoke.InvokeContentProposal;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.gloop.develop.model.GloopCodeServiceMetadata;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.builder.SetStepBuilder;
import io.toro.gloop.service.step.set.SetStep;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.widgets.Display;

public class LoggingContentProposal extends InvokeContentProposal<GloopCodeServiceMetadata> {

    /**
     * The key is passed to the superclass as the proposal key. info, priority and sortKey are then
     * assigned to inherited fields after the super call.
     */
    public LoggingContentProposal(GloopResolver gloopResolver, GloopCodeServiceMetadata codeMetadata, String key, String label,
            String info, String sortKey, String category, int priority) {
        super(gloopResolver, codeMetadata, key, CoderUIPlugin.getImage(Images.CONSOLE), category, priority);
        this.info = info;
        this.priority = priority;
        this.sortKey = sortKey;
    }

    /* (non-Javadoc)
     * @see io.toro.coder.gloop.ui.serviceviewer.contentassist.invoke.InvokeContentProposal#apply(io.toro.coder.core.operation.
     * UndoManager, io.toro.coder.gloop.core.model.InvokeableObservable, int) */
    @Override
    protected ISelection apply(UndoManager undoManager, InvokeableObservable<?> targetParent, int targetIndex) {

        // The superclass does the actual insertion; everything below only decorates the step it
        // selected.
        ISelection selection = super.apply(undoManager, targetParent, targetIndex);
        if (selection != null && selection instanceof IStructuredSelection) {
            if (!selection.isEmpty()) {
                Object element = ((IStructuredSelection) selection).getFirstElement();
                // Only an invoke step as the first selected element gets a message prompt; any
                // other selection is returned unchanged.
                if (element instanceof InvokeStepObservable) {

                    // Ask user what message will be logged
                    InvokeStepObservable<?> invokeStep = (InvokeStepObservable<?>) element;

                    // Index 0 of the context array is used as the input model the dialog offers
                    // for building the expression.
                    GloopModelObservable inputModel = GloopUtil.getContextForStep(gloopResolver, invokeStep, false)[0];
                    SetStepExpressionDialog dlg = new SetStepExpressionDialog(Display.getCurrent().getActiveShell(), gloopResolver,
                            false, "", inputModel, "message"); //$NON-NLS-N$
                    // If the dialog is cancelled the invoke step stays in place, with no message
                    // input line.
                    if (dlg.open() == Dialog.OK) {

                        // Add set step
                        SetStep setStep = SetStepBuilder.New().to("message").evaluate(dlg.isEvaluate()).expression(dlg.getScript())
                                .build(); //$NON-NLS-N$
                        // Executed separately from the insertion, so undo removes the message line
                        // first and a second undo removes the invoke step.
                        undoManager.execute(GloopOperationFactory.createAddMaplineStep(GloopUtil.getInputLines(invokeStep),
                                (SetStepObservable) GloopObservableFactory.make(gloopResolver, invokeStep, setStep)));
                    }
                }
            }
        }

        return selection;
    }

    /* (non-Javadoc)
     * @see io.toro.coder.gloop.ui.serviceviewer.contentassist.invoke.InvokeContentProposal#computeLabel() */
    @Override
    protected StyledString computeLabel() {

        // Shows only the logger method name, such as "warn", instead of the inherited label.
        return new StyledString(this.metadata.getName());
    }
}
