// Stand-in for Groovy-Eclipse (org.codehaus.groovy.eclipse), written from the plug-in's calls.
package org.codehaus.groovy.eclipse.codeassist.requestor;

import org.codehaus.jdt.groovy.model.GroovyCompilationUnit;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/** Makes the {@link ContentAssistContext} of a completion in a Groovy unit. */
public class GroovyCompletionProposalComputer
{
	/**
	 * Reads the expression ending at the offset: identifiers joined by dots, with index parts in brackets.
	 *
	 * @param unit the unit completed in
	 * @param offset the caret offset
	 * @param document the unit's document
	 * @return the context, or {@code null} if the offset is not in the document
	 */
	public ContentAssistContext createContentAssistContext(GroovyCompilationUnit unit, int offset, IDocument document)
	{
		try
		{
			int start = offset;
			int brackets = 0;
			while (start > 0)
			{
				char c = document.getChar(start - 1);
				if (c == ']')
				{
					brackets++;
				}
				else if (brackets > 0)
				{
					if (c == '[')
					{
						brackets--;
					}
				}
				else if (c != '.' && !Character.isJavaIdentifierPart(c))
				{
					break;
				}
				start--;
			}
			int nameStart = offset;
			while (nameStart > start && Character.isJavaIdentifierPart(document.getChar(nameStart - 1)))
			{
				nameStart--;
			}
			return new ContentAssistContext(unit, offset, document.get(nameStart, offset - nameStart),
				document.get(start, offset - start));
		}
		catch (BadLocationException e)
		{
			return null;
		}
	}
}
