/*
 * Offers a content-assist template that inserts a fork into an iterate body, so that a logger
 * invoke step runs only when $gloopCount is a multiple of a number the user enters. The proposal
 * asks for N in a dialog and builds the invoke step from the stored logger metadata, giving it an
 * evaluated "message" input line. It wraps that step in a fork keyed on the modulo expression and
 * adds the fork through the undo manager. It then returns the logger step as the new selection.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.logging;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.model.builder.step.ForkStepBuilder;
import io.toro.coder.gloop.core.model.builder.step.SetStepBuilder;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.GloopServiceContentProposal;
import io.toro.coder.gloop.ui.util.ValidationUtil;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.gloop.develop.model.GloopCodeServiceMetadata;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;

public class LogEveryNIterationsContentProposal extends GloopServiceContentProposal {

    /**
     * Logger method that the generated invoke step calls; the logging provider in this package
     * passes its LoggerMethods "info" lookup here.
     */
    private GloopCodeServiceMetadata metadata;

    public LogEveryNIterationsContentProposal(GloopCodeServiceMetadata metadata, String category, int priority) {
        super("Log every N iterations", CoderUIPlugin.getImage(Images.CONSOLE),
                "Creates a fork that logs a message every N iterations", "log every n iterations leni", category, priority,
                "log every n iterations");
        this.metadata = metadata;
    }

    /*
    Adds a fork that invokes the logger whenever $gloopCount is a multiple of N.
    */
    @Override
    protected ISelection apply(UndoManager undoManager, InvokeableObservable<?> targetParent, int targetIndex) {
        // Default interval, kept when the dialog is cancelled.
        int numberIter = 10;
        // The validator passes the text to ValidationUtil.validateNumber with Integer as the type,
        // so the OK value should parse with Integer.parseInt.
        InputDialog dlg = new InputDialog(Display.getCurrent().getActiveShell(), "Number of Iterations", "Enter a number",
                String.valueOf(numberIter), val -> ValidationUtil.validateNumber(val, Integer.class, null, null, false));
        // On Cancel nothing is aborted: the fork is still inserted, using the default of 10.
        if (dlg.open() == Dialog.OK) {
            numberIter = Integer.parseInt(dlg.getValue());
        }

        // Built with an empty resolver and no parent because the step is not yet in the tree; the
        // fork built below adopts it.
        InvokeStepObservable<?> logStep = (InvokeStepObservable<?>) GloopObservableFactory.make(CoderGloopResolver.empty(), null, //$NON-NLS-N$
                GloopUtil.convertToInvokeStep(metadata));
        logStep.setLabel("true"); //$NON-NLS-N$
        // The value is a quoted string template referencing $gloopCount, flagged with eval(true)
        // so it is treated as an expression rather than literal text.
        logStep.getInputLines().add((MaplineStepObservable<?>) SetStepBuilder.newSet("message", //$NON-NLS-N$
                String.format("\"Processed ${%s} iterations\"", "$gloopCount")).eval(true).build()); //$NON-NLS-N$

        // With N = 25 the expression is "$gloopCount % 25 == 0" (%% is the escaped percent sign),
        // so the logger runs when the count is 25, 50, 75 and so on.
        StepObservable<?> forkStep = ForkStepBuilder.newFork().expression(
                        String.format("%s %% %s == 0", "$gloopCount", numberIter)).step(logStep) //$NON-NLS-N$
                        .build();

        // Going through the undo manager makes the insertion undoable as one step.
        undoManager.execute(GloopOperationFactory.createAddStep(targetParent, forkStep, targetIndex));

        // Selects the inner logger step rather than the fork so the user lands on the invoke to
        // edit.
        return new StructuredSelection(logStep);
    }

}
