// Stand-in for Groovy-Eclipse (org.codehaus.groovy.eclipse), written from the plug-in's calls.
package org.codehaus.groovy.eclipse.codeassist.requestor;

import org.codehaus.jdt.groovy.model.GroovyCompilationUnit;

/** Where a Groovy completion happens: the unit, the caret offset and the expression typed up to the caret. */
public class ContentAssistContext
{
	/** The unit completed in. */
	public final GroovyCompilationUnit unit;

	/** The caret offset. */
	public final int completionLocation;

	/** The name part being completed: the identifier just before the caret, {@code ""} right after a dot. */
	public final String completionExpression;

	private final String qualifiedCompletionExpression;

	/**
	 * @param unit the unit completed in
	 * @param completionLocation the caret offset
	 * @param completionExpression the identifier just before the caret
	 * @param qualifiedCompletionExpression the whole dotted expression ending at the caret
	 */
	public ContentAssistContext(GroovyCompilationUnit unit, int completionLocation, String completionExpression,
		String qualifiedCompletionExpression)
	{
		this.unit = unit;
		this.completionLocation = completionLocation;
		this.completionExpression = completionExpression;
		this.qualifiedCompletionExpression = qualifiedCompletionExpression;
	}

	/**
	 * @return the whole expression ending at the caret, with its receivers and index parts, e.g.
	 *         {@code $input.items[0].na} or {@code input.customer.}
	 */
	public String getQualifiedCompletionExpression()
	{
		return qualifiedCompletionExpression;
	}
}
