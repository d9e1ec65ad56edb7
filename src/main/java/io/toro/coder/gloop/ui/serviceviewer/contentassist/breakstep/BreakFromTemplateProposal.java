/*
 * Two-stage template that inserts an empty break step and then asks for the label it breaks from.
 * apply builds the break, adds it through an undoable operation and keeps it in breakStep. The
 * assist framework then calls next twice: first to get a provider of valid labels for that step,
 * then with the picked proposal, whose key becomes the break's expression. getSelection keeps the
 * new break selected, and both calls to next must come after apply because they dereference
 * breakStep.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.breakstep;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.GloopServiceContentProposal;
import io.toro.coder.ui.contentassist.ContentAssistContext;
import io.toro.coder.ui.contentassist.ContentProposal;
import io.toro.coder.ui.contentassist.ContentProposalProvider;
import io.toro.coder.ui.contentassist.template.TemplateProposal;
import io.toro.gloop.service.step.breakstep.BreakStep;

import java.util.Collections;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class BreakFromTemplateProposal
								extends GloopServiceContentProposal
								implements TemplateProposal {
	/**
	 * Tracks which call to next this is; it only moves forward, so one instance serves a single
	 * insertion.
	 */
	private enum Step {
		INIT,
		SELECT_LABEL
	}
	private Step currentStep = Step.INIT;
	/**
	 * Set by apply; it stays null until then, so getSelection returns null before any insertion.
	 */
	private StepObservable<?> breakStep;

	public BreakFromTemplateProposal(String category, int priority) {
		super(
			"Break from",
			GloopUIPlugin.getStepTypeImage("break"),
			"Creates a break step with the chosen label to break from.",
			"break from",
			category,
			priority,
			"break from bf"
		);
	}

	@Override
	public ISelection apply(UndoManager undoManager, InvokeableObservable<?> targetParent, int targetIndex) {
		// Build break
		breakStep = GloopObservableFactory.make(
			CoderGloopResolver.empty(),
			targetParent,
			new BreakStep()
		);
		// The step is built with an empty resolver and added into targetParent at targetIndex as
		// one undoable operation.
		undoManager.execute(GloopOperationFactory.createAddStep(targetParent, breakStep, targetIndex));

		return new StructuredSelection(breakStep);
	}

	@Override
	public ISelection getSelection(ContentAssistContext contentAssistContext) {
		if(breakStep != null) {
			return new StructuredSelection(breakStep);
		}

		return null;
	}

	@Override
	public Set<ContentProposalProvider> next(
			ContentAssistContext contentAssistContext,
			Set<ContentProposalProvider> proposalProviders,
			ContentProposal proposal) {
		switch(currentStep) {
		case INIT:
			currentStep = Step.SELECT_LABEL;
			// Labels are collected from the break step that apply just inserted.
			return Collections.singleton(new BreakFromLabelProposalProvider((BreakStep)breakStep.getStep()));
		case SELECT_LABEL:
			// Sets the chosen proposal's key as the break's expression through the undo manager,
			// then falls through to the empty set, which ends the template.
			contentAssistContext.getUndoManager().execute(GloopOperationFactory.createSetExpression(breakStep, false, proposal.getKey()));
			break;
		}

		return Collections.emptySet();
	}

	@Override
	public String getMessage() {
		return "Choose label to break from";
	}

}
