/*
 * Builds the step template proposals for content assist anew on each makeTemplates call. A
 * resolver made from the project's full path is shared by the templates that need it. Loop, fork
 * and break templates are always offered. Mapping templates are added only when the target is a
 * map step or an invoke step, and only these receive the context factory.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist;

import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.MapStepObservable;
import io.toro.coder.gloop.ui.mapper.GloopContextFactory;
import io.toro.coder.gloop.ui.serviceviewer.StepContentProvider;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.breakstep.BreakFromTemplateProposal;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.fork.ForkElseTemplateProposal;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.fork.ForkNullTemplateProposal;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.fork.ForkOverPropertyTemplateProposal;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.fork.ForkTrueFalseTemplateProposal;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.iterate.IterateOverArrayTemplateProposal;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.iterate.WhileWithOutputArrayTemplateProposal;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.mapping.InvokeStepMapPropertyTemplateProposal;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.mapping.InvokeStepSetExpressionTemplateProposal;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.mapping.MapStepMapPropertyTemplateProposal;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.mapping.MapStepSetExpressionTemplateProposal;
import io.toro.coder.ui.contentassist.template.TemplateProposal;
import io.toro.coder.ui.contentassist.template.TemplateProposalProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;

public class StepTemplateContentProposalProvider extends TemplateProposalProvider {
	public static final String CATEGORY = "stepTemplate";

	/**
	 * Not checked in the constructor, but makeTemplates reads its full path, so it must be
	 * non-null by then.
	 */
	private IProject project;
	private final GloopContextFactory contextFactory;
	private int priority;

	public StepTemplateContentProposalProvider(IProject project, GloopContextFactory contextFactory, int priority) {
		this.project = project;
		this.priority = priority;
		// A null factory fails at construction with a NullPointerException rather than later, when
		// a mapping template is built.
		this.contextFactory = Objects.requireNonNull(contextFactory, "null contextFactory");
	}

	@Override
	protected List<TemplateProposal> makeTemplates(Control control, ISelection selection, Object target) {
		List<TemplateProposal> templates = new ArrayList<>();
		// A new resolver is created per call, so it always follows the project's current path.
		CoderGloopResolver gloopResolver = CoderGloopResolver.from(project.getFullPath());
		// These seven templates are added for every target, in this order, ahead of any mapping
		// templates.
		templates.add(new IterateOverArrayTemplateProposal(gloopResolver, CATEGORY, priority));
		templates.add(new WhileWithOutputArrayTemplateProposal(gloopResolver, CATEGORY, priority));
		templates.add(new ForkTrueFalseTemplateProposal(CATEGORY, priority));
		templates.add(new ForkElseTemplateProposal(CATEGORY, priority));
		templates.add(new ForkNullTemplateProposal(CATEGORY, priority));
		templates.add(new ForkOverPropertyTemplateProposal(gloopResolver, CATEGORY, priority));
		templates.add(new BreakFromTemplateProposal(CATEGORY, priority));
		// Mapping templates depend on the kind of step targeted.
		if (target instanceof MapStepObservable) {
			// A map step gets only the map-step variants, never the invoke-step ones.
			templates.add(new MapStepMapPropertyTemplateProposal(gloopResolver, contextFactory, CATEGORY, priority));
			templates.add(new MapStepSetExpressionTemplateProposal(gloopResolver, contextFactory, CATEGORY, priority));
		}
		else if (target instanceof InvokeStepObservable || target instanceof StepContentProvider.InvokeStepLines) {
			templates.add(new InvokeStepMapPropertyTemplateProposal(gloopResolver, contextFactory, CATEGORY, priority));
			templates.add(new InvokeStepSetExpressionTemplateProposal(gloopResolver, contextFactory, CATEGORY, priority));
		}
		// Any other target, including null, yields just the seven general templates.
		return templates;
	}
}
