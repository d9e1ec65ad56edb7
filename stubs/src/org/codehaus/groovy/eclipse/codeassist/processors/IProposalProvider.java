// Stand-in for Groovy-Eclipse (org.codehaus.groovy.eclipse), written from the plug-in's calls.
package org.codehaus.groovy.eclipse.codeassist.processors;

import java.util.List;
import java.util.Set;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.eclipse.codeassist.proposals.IGroovyProposal;
import org.codehaus.groovy.eclipse.codeassist.requestor.ContentAssistContext;

/** Contributes Groovy completions. */
public interface IProposalProvider
{
	/**
	 * @param context where the completion happens
	 * @param completionType the type of the expression completed on
	 * @param isStatic whether only static members fit
	 * @param categories the category classes in use
	 * @return proposals for a statement or an expression, or {@code null} for none
	 */
	List<IGroovyProposal> getStatementAndExpressionProposals(ContentAssistContext context, ClassNode completionType,
		boolean isStatic, Set<ClassNode> categories);

	/**
	 * @param context where the completion happens
	 * @return methods to propose declaring, or {@code null} for none
	 */
	List<MethodNode> getNewMethodProposals(ContentAssistContext context);

	/**
	 * @param context where the completion happens
	 * @return names of fields to propose declaring, or {@code null} for none
	 */
	List<String> getNewFieldProposals(ContentAssistContext context);
}
