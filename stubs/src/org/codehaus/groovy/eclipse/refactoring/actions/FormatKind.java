// Stand-in for Groovy-Eclipse (org.codehaus.groovy.eclipse), written from the plug-in's calls.
package org.codehaus.groovy.eclipse.refactoring.actions;

/** What {@link FormatGroovyAction} does. */
public enum FormatKind
{
	/** Corrects the indentation of the lines, leaving the rest of the text as it is. */
	INDENT_ONLY
}
