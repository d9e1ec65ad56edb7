// Stand-in for Groovy-Eclipse (org.codehaus.groovy.eclipse), written from the plug-in's calls.
package org.codehaus.groovy.eclipse.refactoring.actions;

import org.eclipse.jdt.internal.ui.javaeditor.EditorUtility;
import org.eclipse.jdt.internal.ui.javaeditor.IndentUtil;
import org.eclipse.jdt.ui.actions.SelectionDispatchAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.source.LineRange;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.texteditor.ITextEditor;

/** Formats the selected lines of the text editor of a site, as one change; {@link FormatKind#INDENT_ONLY} re-indents them. */
public class FormatGroovyAction extends SelectionDispatchAction
{
	/**
	 * @param site the site of the editor whose document is formatted
	 * @param kind what to do; {@link FormatKind#INDENT_ONLY} is the one kind
	 */
	public FormatGroovyAction(IWorkbenchSite site, FormatKind kind)
	{
		// This stub ignores the kind and only re-indents. Groovy-Eclipse's action keeps the kind
		// and formats or indents according to it.
		super(site);
	}

	/** Re-indents the lines the selection touches, with JDT's indenter and the formatter settings of the project. */
	@Override
	public void run(ITextSelection selection)
	{
		if (!(getSite() instanceof IWorkbenchPartSite site) || !(site.getPart() instanceof ITextEditor editor))
		{
			return;
		}
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		IRewriteTarget target = editor.getAdapter(IRewriteTarget.class);
		if (target != null)
		{
			target.beginCompoundChange();
		}
		try
		{
			int first = document.getLineOfOffset(selection.getOffset());
			int last = document.getLineOfOffset(selection.getOffset() + selection.getLength());
			IndentUtil.indentLines(document, new LineRange(first, last - first + 1), EditorUtility.getJavaProject(editor), null);
		}
		catch (BadLocationException e)
		{
			// the selection is not in the document (any more): nothing to indent
		}
		finally
		{
			if (target != null)
			{
				target.endCompoundChange();
			}
		}
	}
}
