// Stand-in for Groovy-Eclipse (org.codehaus.groovy.eclipse), written from the plug-in's calls.
package org.codehaus.groovy.eclipse.codeassist.proposals;

import org.codehaus.groovy.eclipse.codeassist.requestor.ContentAssistContext;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposal;
import org.eclipse.jdt.ui.text.java.JavaContentAssistInvocationContext;

/** A Groovy completion, shown as a JDT completion proposal. */
public interface IGroovyProposal
{
	/**
	 * @param context where the completion happens
	 * @param javaContext JDT's invocation context
	 * @return the proposal to show, or {@code null} for none
	 */
	IJavaCompletionProposal createJavaProposal(ContentAssistContext context, JavaContentAssistInvocationContext javaContext);
}
