/*
 * Content-assist template that inserts an iterate step and then walks the user through two more
 * choices. apply adds the step through the undo manager and keeps it. Each later call to next
 * moves a small state machine forward: first it offers input arrays, then it records the chosen
 * input path and offers output arrays, and finally it records the output path and ends the chain.
 * getMessage and getSelection read that state to prompt the user and keep the new step selected.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.iterate;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.IterateStepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.GloopServiceContentProposal;
import io.toro.coder.ui.contentassist.ContentAssistContext;
import io.toro.coder.ui.contentassist.ContentProposal;
import io.toro.coder.ui.contentassist.ContentProposalProvider;
import io.toro.coder.ui.contentassist.template.TemplateProposal;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.step.iterate.IterateStep;

import java.util.Collections;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class IterateOverArrayTemplateProposal extends GloopServiceContentProposal implements TemplateProposal {

    /**
     * Wizard position; it starts at INIT and only moves forward, with each call to next advancing
     * it once.
     */
    private Step currentStep = Step.INIT;
    /**
     * Set by apply, and it must be set before next reaches SELECT_INPUT_ARRAY, because the
     * property operations there use it.
     */
    private IterateStepObservable<?> iterateStep;
    private GloopResolver gloopResolver;

    public IterateOverArrayTemplateProposal(GloopResolver gloopResolver, String category, int priority) {
        super("Iterate over array",
                GloopUIPlugin.getStepTypeImage("iterate"),
                "Iterate over an array, creates an iterate step with an input and output array.",
                "iterate over array",
                category,
                1,
                "iterate over array");
        this.gloopResolver = gloopResolver;
    }

    @Override
    protected ISelection apply(UndoManager undoManager, InvokeableObservable<?> targetParent, int targetIndex) {
        // The observable is built with an empty resolver, around a fresh IterateStep and the
        // target parent.
        iterateStep = (IterateStepObservable<?>) GloopObservableFactory.make(CoderGloopResolver.empty(), targetParent, new IterateStep());
        iterateStep.setParent(targetParent);
        // Adding through the undo manager lets the user undo the insertion as one operation.
        undoManager.execute(GloopOperationFactory.createAddStep(targetParent, iterateStep, targetIndex));
        return new StructuredSelection(iterateStep);
    }

    @Override
    public Set<ContentProposalProvider> next(ContentAssistContext contentAssistContext,
                                             Set<ContentProposalProvider> proposalProviders,
                                             ContentProposal proposal) {
        // The first call only opens the input chooser; each later call receives the proposal the
        // user picked from the previous chooser.
        switch (currentStep) {
            case INIT:
                currentStep = Step.SELECT_INPUT_ARRAY;
                return Collections.<ContentProposalProvider>singleton(new ArrayContentProposalProvider(gloopResolver, true));
            case SELECT_INPUT_ARRAY:
                currentStep = Step.SELECT_OUTPUT_ARRAY;
                // Any other kind of proposal leaves inputPath unchanged, but the state still
                // advances to the output choice.
                if(proposal instanceof ArrayContentProposal) {
                    contentAssistContext.getUndoManager().execute(GloopOperationFactory.createSetProperty(iterateStep, "inputPath", ((ArrayContentProposal) proposal).getPath()));
                }
                // False asks the provider for arrays from the output side.
                return Collections.<ContentProposalProvider>singleton(new ArrayContentProposalProvider(gloopResolver, false));
            case SELECT_OUTPUT_ARRAY:
                if(proposal instanceof ArrayContentProposal) {
                    contentAssistContext.getUndoManager().execute(GloopOperationFactory.createSetProperty(iterateStep, "outputPath", ((ArrayContentProposal) proposal).getPath()));
                }
                // An empty set tells the caller that no further choices follow.
                return Collections.emptySet();
            default:
                return Collections.emptySet();
        }
    }

    @Override
    public ISelection getSelection(ContentAssistContext contentAssistContext) {
        // Before apply runs there is no step to select, so null is returned.
        if(iterateStep != null) {
            return new StructuredSelection(iterateStep);
        }
        return null;
    }

    private enum Step {
        INIT,
        SELECT_INPUT_ARRAY,
        SELECT_OUTPUT_ARRAY
    }

    @Override
    public String getMessage() {
        // INIT gets no prompt (null) because the first chooser has not been opened yet.
        switch (currentStep) {
            case SELECT_INPUT_ARRAY:
                return "Choose an input array";
            case SELECT_OUTPUT_ARRAY:
                return "Choose an output array";
            default:
                return null;
        }
    }
}
