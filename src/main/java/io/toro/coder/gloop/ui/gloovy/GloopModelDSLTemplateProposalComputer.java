/*
 * Adds a single template proposal to Groovy content assist. It does so when the viewer is a
 * GroovyScriptViewer whose "activeObjectSelection" property holds a GloopModel. The template text
 * is a nested DSL skeleton built by recursing through the model's properties, and it is wrapped in
 * a JDT TemplateProposal that inserts at the caret. Proposals are only produced for a
 * JavaContentAssistInvocationContext on a GroovyCompilationUnit; in every other case the list is
 * empty. No context information or error message is supplied.
 */
package io.toro.coder.gloop.ui.gloovy;

import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.groovy.ui.viewer.GroovyScriptViewer;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.groovy.eclipse.codeassist.requestor.ContentAssistContext;
import org.codehaus.groovy.eclipse.codeassist.requestor.GroovyCompletionProposalComputer;
import org.codehaus.groovy.eclipse.quickfix.GroovyQuickFixPlugin;
import org.codehaus.groovy.eclipse.quickfix.templates.GroovyContext;
import org.codehaus.jdt.groovy.model.GroovyCompilationUnit;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.internal.ui.text.template.contentassist.TemplateProposal;
import org.eclipse.jdt.ui.text.java.ContentAssistInvocationContext;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposalComputer;
import org.eclipse.jdt.ui.text.java.JavaContentAssistInvocationContext;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContextType;

public class GloopModelDSLTemplateProposalComputer implements IJavaCompletionProposalComputer {

	/**
	 * Used only to create the Groovy ContentAssistContext in makeGroovyContentAssistContext; one
	 * instance serves every invocation of this computer.
	 */
	private GroovyCompletionProposalComputer contextFactory;
	
	public GloopModelDSLTemplateProposalComputer() {
		this.contextFactory = new GroovyCompletionProposalComputer();
	}

	@Override
	public void sessionStarted() {
	}

	@Override
	public List<ICompletionProposal> computeCompletionProposals(final ContentAssistInvocationContext context, final IProgressMonitor monitor) {
		// The Groovy context is not used further; a null result simply ends the call with an
		// empty, immutable list.
		final ContentAssistContext groovyContext = makeGroovyContentAssistContext(context);

		if (groovyContext == null) {
			return Collections.emptyList();
		}
		
		final List<ICompletionProposal> proposals = new ArrayList<>();

		// Null unless the viewer carries a GloopObjectObservable; a null or non-model selection
		// yields no proposal further down.
		final GloopObject<?> activeObjectSelection = getActiveObjectSelection(context);
		
		if (context instanceof JavaContentAssistInvocationContext) {

			final JavaContentAssistInvocationContext javaContext = (JavaContentAssistInvocationContext) context;

			// A non-null groovyContext already implies both checks pass; they give the typed
			// javaContext used for the compilation unit here.
			if (javaContext.getCompilationUnit() instanceof GroovyCompilationUnit) {
				final TemplateContextType contextType = GroovyQuickFixPlugin.getDefault().getTemplateContextRegistry().getContextType("groovy");
				// A length of 0 means the template replaces no text and is inserted at the
				// invocation offset.
				final GroovyContext templateContext =
						new GroovyContext(contextType, context.getDocument(), context.getInvocationOffset(), 0, javaContext.getCompilationUnit());
				templateContext.setForceEvaluation(true);
				
				templateContext.setVariable("selection", "");
				
				if (activeObjectSelection instanceof GloopModel) {
					// For a model named Person the template is listed as "Person - Gloop Model
					// DSL"; the final true marks it as auto-insertable, and its region spans the
					// context's completion offset and length.
					final TemplateProposal template = new TemplateProposal(
							new Template(
									activeObjectSelection.getName() + " - Gloop Model DSL",
									"Generates a Gloop Model DSL template",
									contextType.getId(),
									buildModelDslTemplate((GloopModel)activeObjectSelection),
									true),
							templateContext,
							new Region(templateContext.getCompletionOffset(), templateContext.getCompletionLength()),
							CoderUIPlugin.getImage(Images.MODEL_TYPE));

					proposals.add(template);
				}
				
			}
		}
		return proposals;
	}

	@Override
	public List<IContextInformation> computeContextInformation(final ContentAssistInvocationContext context, final IProgressMonitor monitor) {
		return null;
	}

	@Override
	public String getErrorMessage() {
		return null;
	}

	@Override
	public void sessionEnded() {
	}

	private String buildModelDslTemplate(final GloopModel model) {
		final StringBuilder builder = new StringBuilder();
		buildModelDslTemplate(model, builder);
		return builder.toString();
	}

	/**
	 * Recursive worker: a model becomes its name, a braced block of its properties, and a closing
	 * brace, while any other object becomes its name followed by a ${name} variable. For example,
	 * model Person with leaf name and model address holding leaf city yields "Person {\nname
	 * ${name}\naddress {\ncity ${city}\n}\n}\n", with no indentation. Leaves with the same name in
	 * different submodels produce the same variable name.
	 */
	private void buildModelDslTemplate(final GloopObject<?> object, final StringBuilder builder) {
		builder.append(object.getName());

		if (object instanceof GloopModel) {
			builder.append(" {\n");
			((GloopModel)object).getGloopProperties().forEach(child -> buildModelDslTemplate(child, builder));
			builder.append("}\n");
		}
		else {
			builder.append(" ${").append(object.getName()).append("}\n");
		}
	}
	
    private GloopObject<?> getActiveObjectSelection(final ContentAssistInvocationContext context) {
		// The selection is read from a viewer property, so only GroovyScriptViewer instances can
		// trigger the template; other viewers give null.
		if (context.getViewer() instanceof GroovyScriptViewer) {
    		final GroovyScriptViewer viewer = (GroovyScriptViewer)context.getViewer();
    		final Object value = viewer.getProperty("activeObjectSelection");
    		if (value instanceof GloopObjectObservable) {
    			return ((GloopObjectObservable)value).getGloopObject();
    		}
    	}
		return null;
	}

    /**
     * Returns null unless the context is a Java content-assist context on a GroovyCompilationUnit;
     * that null is what computeCompletionProposals treats as "offer nothing".
     */
    private ContentAssistContext makeGroovyContentAssistContext(final ContentAssistInvocationContext context) {
    	if (context instanceof JavaContentAssistInvocationContext) {
    		final JavaContentAssistInvocationContext javaContext = (JavaContentAssistInvocationContext) context;
			final ICompilationUnit unit = javaContext.getCompilationUnit();
			if (unit instanceof GroovyCompilationUnit) {
				return contextFactory.createContentAssistContext((GroovyCompilationUnit)unit, context.getInvocationOffset(), context.getDocument());
			}
    	}
		return null;
    }
	
}
