// Stand-in for Groovy-Eclipse (org.codehaus.groovy.eclipse), written from the plug-in's calls.
package org.codehaus.groovy.eclipse.quickfix.templates;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.internal.corext.template.java.JavaContext;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.templates.TemplateContextType;

/** The context a template is evaluated in within a Groovy unit: JDT's Java template context. */
public class GroovyContext extends JavaContext
{
	/**
	 * @param type the context type, e.g. {@code "groovy"}
	 * @param document the document the template goes into
	 * @param offset where the completion starts
	 * @param length how much of the document the template replaces
	 * @param unit the unit of the document
	 */
	public GroovyContext(TemplateContextType type, IDocument document, int offset, int length, ICompilationUnit unit)
	{
		super(type, document, offset, length, unit);
	}
}
