/*
 * Content-assist template that inserts a while step, asks for an output array, and then opens an
 * editor command for the step. apply creates the step through the undo manager and keeps it. The
 * first call to next offers output arrays, and the second records the chosen path and runs the
 * workbench command. Both the property change and the insertion go through undo managers, so each
 * can be undone.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.iterate;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.model.WhileStepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.GloopServiceContentProposal;
import io.toro.coder.ui.contentassist.ContentAssistContext;
import io.toro.coder.ui.contentassist.ContentProposal;
import io.toro.coder.ui.contentassist.ContentProposalProvider;
import io.toro.coder.ui.contentassist.template.TemplateProposal;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.step.whilestep.WhileStep;

import java.util.Collections;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.statushandlers.StatusManager;

public class WhileWithOutputArrayTemplateProposal extends GloopServiceContentProposal implements TemplateProposal {

    /**
     * Moves from INIT to SELECT_OUTPUT_ARRAY on the first call to next and stays there after that.
     */
    private Step currentStep = Step.INIT;
    /**
     * Set by apply; the property operation in next needs it to be non-null.
     */
    private WhileStepObservable whileStep;
    private GloopResolver gloopResolver;

    public WhileWithOutputArrayTemplateProposal(GloopResolver gloopResolver, String category, int priority) {
        super("While with output array",
                GloopUIPlugin.getStepTypeImage("while"),
                "Creates a while step with an output array.",
                "while with output array woa wa",
                category,
                priority,
                "while with output array");
        this.gloopResolver = gloopResolver;
    }

    @Override
    protected ISelection apply(UndoManager undoManager, InvokeableObservable<?> targetParent, int targetIndex) {
        whileStep = (WhileStepObservable) GloopObservableFactory.make(CoderGloopResolver.empty(), targetParent, new WhileStep());
        // The cast to StepObservable is needed because the add-step operation takes that type.
        undoManager.execute(GloopOperationFactory.createAddStep(targetParent, (StepObservable) whileStep, targetIndex));
        return new StructuredSelection(whileStep);
    }

    @Override
    public Set<ContentProposalProvider> next(ContentAssistContext contentAssistContext,
                                             Set<ContentProposalProvider> proposalProviders,
                                             ContentProposal proposal) {
        switch (currentStep) {
            // The first call only opens the output-array chooser.
            case INIT:
                currentStep = Step.SELECT_OUTPUT_ARRAY;
                return Collections.<ContentProposalProvider>singleton(new ArrayContentProposalProvider(gloopResolver, false));
            case SELECT_OUTPUT_ARRAY:
                // The path is set and the command runs only for an array proposal; any other
                // proposal ends the chain with no change.
                if(proposal instanceof ArrayContentProposal) {
                    ArrayContentProposal whileProposal = (ArrayContentProposal) proposal;
                    contentAssistContext.getUndoManager().execute(GloopOperationFactory.createSetProperty(whileStep, "outputPath", whileProposal.getPath()));
                    // The command runs after the property operation, so the step already has its
                    // output path when it opens.
                    editExpression();
                }
            // The SELECT_OUTPUT_ARRAY case falls through to here, so every path out of it returns
            // an empty set and ends the chain.
            default:
                return Collections.emptySet();
        }
    }

    @Override
    public ISelection getSelection(ContentAssistContext contentAssistContext) {
        return whileStep != null ? new StructuredSelection(whileStep) : null;
    }

    private enum Step {
        INIT,
        SELECT_OUTPUT_ARRAY
    }

    @Override
    public String getMessage() {
        // The prompt is the same in every state, including INIT.
        return "Choose an output array";
    }

    private void editExpression() {
        // Looks up the workbench handler service so a command can be run by its id.
        IHandlerService handlerService = PlatformUI.getWorkbench().getService(IHandlerService.class);
        try {
            // Runs with a null event, so the command handler gets no trigger details.
            handlerService.executeCommand("io.toro.coder.gloop.ui.commands.EditGloovyScript", null);
        } catch (ExecutionException | NotDefinedException | NotEnabledException | NotHandledException e) {
            // Any of the four command failures is wrapped in a multi-status that is both logged
            // and shown to the user, and none of them propagates to the caller.
            StatusManager.getManager().handle(ExceptionUtil.createMultiStatus("Failed to edit while step expression", e), StatusManager.LOG | StatusManager.SHOW);
        }
    }
}
