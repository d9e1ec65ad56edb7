/*
 * Offers a quick fix that edits the expression of the step at the marker's line. apply opens the
 * Groovy script dialog prefilled with the step's current expression and evaluate flag. On OK it
 * replaces both through the undo manager, so the change can be undone. Steps that are not
 * expression steps are ignored.
 */
package io.toro.coder.gloop.ui.serviceviewer.quickfix;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.ExpressionStepObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.serviceviewer.EditGroovyScriptDialog;
import io.toro.coder.ui.Images;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.step.fork.ForkStep;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class SetStepExpressionResolution extends GloopProblemResolution {

    @Override
    protected void apply(GloopServiceObservable gloopService, GloopProblemAttributes attrs, IMarker marker,
            UndoManager undoManager, GloopResolver gloopResolver) {
        GloopUtil.findStepByLine((InvokeableObservable) gloopService, attrs.getStepLineNumber(), -1)
            .ifPresent(step -> {
                if (step instanceof ExpressionStepObservable) {
                    ExpressionStepObservable expressionStep = (ExpressionStepObservable) step;
                    
                    Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                    // The dialog gets the service's input model as context, not a context computed
                    // for this step.
                    GloopModelObservable context = gloopService.getInputModel();
                    // The step's type and line number are passed through. The last argument is
                    // true except when the step's invokeable is a ForkStep.
                    EditGroovyScriptDialog dialog = EditGroovyScriptDialog.makeEditExpression(shell, gloopResolver,
                            expressionStep.isEvaluate(), expressionStep.getExpression(), context, step.getType(),
                            step.getLineNumber(), !(step.getInvokeable() instanceof ForkStep));

                    // The dialog's evaluate flag and script are written together in one operation;
                    // cancelling writes nothing.
                    if (dialog.open() == Window.OK) {
                        // executed on command stack
                        undoManager.execute(GloopOperationFactory.createSetExpression(step,
                                dialog.isEvaluate(), dialog.getScript()));
                    }
                }
            });
    }

    @Override
    protected String getImageName() {
        return Images.SET_EXPRESSION;
    }

    public String getDescription() {
        return "Set step expression";
    }

    public String getLabel() {
        return getDescription();
    }
}
