/*
 * Adds hover and content assist to a viewer of URL path lines whose parameters are written between
 * braces. Each feature exists only when its setter was called before the viewer asked for it: the
 * hover needs a presenter and the assistant needs a proposal provider. findPathParameter locates
 * the name around the caret for the hover, which hands that name to an information control that
 * rebuilds itself with the presenter. The processor scans the line text before the caret, asks the
 * provider for names and turns them into proposals.
 */
package io.toro.coder.ui.text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.eclipse.jface.text.AbstractInformationControl;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IInformationControlExtension2;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextHoverExtension2;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Configures a source viewer of URL paths, one a line, with path parameters written {@code {name}}: hovering a path
 * parameter shows what the {@link PathParameterPresenter} makes of it, and typing <code>{</code> (or M1+Space in a
 * parameter) proposes the names and images the path parameter proposal provider gives.
 */
public class UrlSourceViewerConfiguration extends SourceViewerConfiguration
{
	/**
	 * Shows a path parameter in a hover.
	 */
	@FunctionalInterface
	public interface PathParameterPresenter
	{
		/**
		 * @param parent the empty composite of the hover, whose layout the presenter sets
		 * @param pathParameter the name between the braces
		 * @return the control showing the parameter
		 */
		Control present(Composite parent, String pathParameter);
	}

	/**
	 * Null until set; getTextHover checks it, while the information control calls it unchecked
	 * because only that hover creates the control.
	 */
	private PathParameterPresenter hoverPathParamPresenter;
	private BiConsumer<String, Map<String, Image>> pathParameterProposalProvider;

	public void setHoverPathParamPresenter(PathParameterPresenter hoverPathParamPresenter)
	{
		this.hoverPathParamPresenter = hoverPathParamPresenter;
	}

	/**
	 * @param pathParameterProposalProvider given the part of the parameter typed so far (empty right after the
	 *        brace), puts the proposed parameter names with their images in the map
	 */
	public void setPathParameterProposalProvider(BiConsumer<String, Map<String, Image>> pathParameterProposalProvider)
	{
		this.pathParameterProposalProvider = pathParameterProposalProvider;
	}

	@Override
	public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType)
	{
		return hoverPathParamPresenter != null ? new PathParameterHover() : null;
	}

	@Override
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer)
	{
		if (pathParameterProposalProvider == null)
		{
			return null;
		}
		ContentAssistant assistant = new ContentAssistant();
		assistant.setContentAssistProcessor(new PathParameterProcessor(), IDocument.DEFAULT_CONTENT_TYPE);
		assistant.enableAutoActivation(true);
		assistant.setAutoActivationDelay(100);
		// M1+Space is intercepted before other key listeners and cancelled so no space is typed,
		// then it opens the proposals. Viewers lacking either interface only get the auto
		// activation on '{'.
		if (sourceViewer instanceof ITextViewerExtension extension && sourceViewer instanceof ITextOperationTarget target)
		{
			extension.prependVerifyKeyListener(event -> {
				if (event.character == ' ' && (event.stateMask & SWT.MODIFIER_MASK) == SWT.MOD1)
				{
					event.doit = false;
					target.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
				}
			});
		}
		return assistant;
	}

	// The region of the parameter name between the braces around offset, null if offset is not in one
	private static IRegion findPathParameter(IDocument document, int offset)
	{
		try
		{
			IRegion line = document.getLineInformationOfOffset(offset);
			String text = document.get(line.getOffset(), line.getLength());
			int position = offset - line.getOffset();
			// Searching back from the caret column finds the nearest opening brace at or before
			// it, then the first closing brace after that. For example, with line "/a/{id}/b" and
			// the caret at column 5, open is 3 and close is 6.
			int open = text.lastIndexOf('{', position);
			int close = open >= 0 ? text.indexOf('}', open) : -1;
			// No parameter is found when there is no opening brace, when the closing brace lies
			// before the caret, or when the braces are empty "{}". A caret on the closing brace
			// still counts.
			if (open < 0 || close < position || close == open + 1)
			{
				return null;
			}
			// The region excludes both braces: it starts one past the opening brace and is close -
			// open - 1 long, which is 2, "id", in the example above.
			return new Region(line.getOffset() + open + 1, close - open - 1);
		}
		catch (BadLocationException e)
		{
			// An offset outside the document yields no region instead of an error.
			return null;
		}
	}

	/**
	 * getHoverRegion finds the parameter's region, getHoverInfo2 turns it into the name string,
	 * and the creator's control receives that string through setInput.
	 */
	private class PathParameterHover implements ITextHover, ITextHoverExtension, ITextHoverExtension2
	{
		@Override
		public IRegion getHoverRegion(ITextViewer textViewer, int offset)
		{
			return findPathParameter(textViewer.getDocument(), offset);
		}

		@Override
		public Object getHoverInfo2(ITextViewer textViewer, IRegion hoverRegion)
		{
			try
			{
				return hoverRegion != null ? textViewer.getDocument().get(hoverRegion.getOffset(), hoverRegion.getLength())
					: null;
			}
			catch (BadLocationException e)
			{
				return null;
			}
		}

		@Deprecated
		@Override
		public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion)
		{
			// The cast holds because getHoverInfo2 returns only a String or null.
			return (String) getHoverInfo2(textViewer, hoverRegion);
		}

		@Override
		public IInformationControlCreator getHoverControlCreator()
		{
			return PathParameterInformationControl::new;
		}
	}

	private class PathParameterInformationControl extends AbstractInformationControl
		implements IInformationControlExtension2
	{
		private Composite content;
		private boolean hasContents;

		PathParameterInformationControl(Shell parent)
		{
			// A null status text gives the hover no status line.
			super(parent, (String) null);
			// The base class builds the shell only in create(), which calls createContent; that
			// must happen before setInput uses content.
			create();
		}

		@Override
		protected void createContent(Composite parent)
		{
			content = new Composite(parent, SWT.NONE);
		}

		@Override
		public void setInput(Object input)
		{
			// The control can be reused for another parameter, so the previous presenter's
			// controls are disposed before presenting again.
			for (Control child : content.getChildren())
			{
				child.dispose();
			}
			// Anything but a String, null included, leaves the control empty and hasContents
			// false, so no hover is shown.
			hasContents = input instanceof String;
			if (hasContents)
			{
				hoverPathParamPresenter.present(content, (String) input);
				// Lays out all descendants so that computeSizeHint measures the new controls.
				content.layout(true, true);
			}
		}

		@Override
		public void setInformation(String information)
		{
			setInput(information);
		}

		@Override
		public boolean hasContents()
		{
			return hasContents;
		}

		@Override
		public Point computeSizeHint()
		{
			// Passing true as changed makes the size fit whatever the presenter just built rather
			// than cached sizes.
			return getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		}
	}

	private class PathParameterProcessor implements IContentAssistProcessor
	{
		@Override
		public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset)
		{
			IDocument document = viewer.getDocument();
			try
			{
				IRegion line = document.getLineInformationOfOffset(offset);
				String before = document.get(line.getOffset(), offset - line.getOffset());
				// Only the text before the caret on its line matters: the last '{' there with no
				// '}' after it starts the parameter being typed. For example, "/a/{us" with the
				// caret at the end gives typed "us".
				int open = before.lastIndexOf('{');
				if (open < 0 || before.indexOf('}', open) >= 0)
				{
					return null;
				}
				String typed = before.substring(open + 1);
				// A '}' right after the caret means the brace is already closed, so the proposals
				// add no second one.
				boolean closed = offset < document.getLength() && document.getChar(offset) == '}';
				// LinkedHashMap keeps the provider's order in the proposal list.
				Map<String, Image> names = new LinkedHashMap<>();
				pathParameterProposalProvider.accept(typed, names);
				List<ICompletionProposal> proposals = new ArrayList<>();
				names.forEach((name, image) -> {
					String replacement = closed ? name : name + "}"; //$NON-NLS-1$
					// Each proposal replaces the typed part, starting typed.length() before the
					// caret. The cursor lands name.length() + 1 past that start, which is just
					// after the closing brace whether it was added or already there.
					proposals.add(new CompletionProposal(replacement, offset - typed.length(), typed.length(),
						name.length() + 1, image, name, null, null));
				});
				return proposals.toArray(new ICompletionProposal[0]);
			}
			catch (BadLocationException e)
			{
				// A caret offset outside the document gives no proposals.
				return null;
			}
		}

		@Override
		public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset)
		{
			return null;
		}

		@Override
		public char[] getCompletionProposalAutoActivationCharacters()
		{
			// Typing '{' opens the assistant after the 100 ms auto activation delay.
			return new char[] { '{' };
		}

		@Override
		public char[] getContextInformationAutoActivationCharacters()
		{
			return null;
		}

		@Override
		public String getErrorMessage()
		{
			return null;
		}

		@Override
		public IContextInformationValidator getContextInformationValidator()
		{
			return null;
		}
	}
}
