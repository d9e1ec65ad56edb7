/*
 * Wraps a SourceViewer that GroovyScriptViewerFactory configures with the behaviour below.
 * Completion splits the text before the caret into a receiver and a name prefix. It parses the
 * script with that span replaced by a placeholder, then asks GloovyScriptTypeLookup for variables
 * and member types through the viewer's class loader. Bold highlighting keeps the spans of
 * context-model names as document positions in a category of the reconciler's own. A delayed
 * document listener reparses and replaces them, a position updater shifts them between reparses,
 * and a text presentation listener merges them into each redraw.
 */
package io.toro.coder.groovy.ui.viewer;

import io.toro.coder.gloop.core.gloovy.ASTUtil;
import io.toro.coder.gloop.core.gloovy.GloovyScriptTypeLookup;
import io.toro.coder.ui.text.DelayedDocumentListener;
import io.toro.coder.ui.util.DocumentListener;

import java.io.IOException;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.CodeVisitorSupport;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.ui.ISharedImages;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.DefaultPositionUpdater;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IPositionUpdater;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.ITextPresentationListener;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * A source viewer of a Groovy (Gloovy) script, made by {@link GroovyScriptViewerFactory}: Groovy syntax colours, line
 * numbers, error annotations, undo and content assist (Ctrl+Space, or after a dot) proposing keywords, the script's
 * variables, the properties of the active context model ({@link GloovyScriptTypeLookup}) and the members of the
 * expression before the caret. Its semantic reconciler shows the names the script reads from the context model in
 * bold. It holds named properties for the code working on it.
 */
public class GroovyScriptViewer extends SourceViewer
{
	/**
	 * Package-visible because the factory's scanner colours the same words in bold; completion
	 * offers them only once at least one letter of a name is typed.
	 */
	static final String[] KEYWORDS = { "abstract", "as", "assert", "boolean", "break", "byte", "case", "catch", "char",
		"class", "const", "continue", "def", "default", "do", "double", "else", "enum", "extends", "false", "final",
		"finally", "float", "for", "goto", "if", "implements", "import", "in", "instanceof", "int", "interface", "long",
		"native", "new", "null", "package", "private", "protected", "public", "return", "short", "static", "strictfp",
		"super", "switch", "synchronized", "this", "throw", "throws", "trait", "transient", "true", "try", "var", "void",
		"volatile", "while" };

	/**
	 * Values stored by callers under any key; the viewer itself never reads them.
	 */
	private final Map<String, Object> properties = new HashMap<>();
	/**
	 * Name handed to ASTUtil.parse each time completion or the reconciler parses the script.
	 */
	private final String scriptName;
	/**
	 * Resolves the types of declared variables and of receivers before a dot; dispose closes it
	 * when it is a URLClassLoader.
	 */
	private final ClassLoader classLoader;
	private final Color contextVariableColor;
	/**
	 * Null while bold highlighting is off; setSemanticReconcilerEnabled keeps at most one
	 * installed.
	 */
	private SemanticReconciler semanticReconciler;

	GroovyScriptViewer(Composite parent, IVerticalRuler ruler, int style, String scriptName, ClassLoader classLoader,
		Color contextVariableColor)
	{
		super(parent, ruler, style);
		this.scriptName = scriptName;
		this.classLoader = classLoader;
		this.contextVariableColor = contextVariableColor;
		// Prepended so it runs before the widget inserts the character: MOD1 (Ctrl, or Command on
		// macOS) alone plus space opens the proposals, but only while the assistant is installed;
		// otherwise the space is typed as usual.
		prependVerifyKeyListener(event -> {
			if (event.character == ' ' && (event.stateMask & SWT.MODIFIER_MASK) == SWT.MOD1
				&& fContentAssistant instanceof GroovyContentAssistant assistant && assistant.installed)
			{
				event.doit = false;
				assistant.showPossibleCompletions();
			}
		});
	}

	/**
	 * @see GroovyScriptViewerFactory#make(Composite, int, boolean, boolean, boolean, IProject, String)
	 */
	public static GroovyScriptViewer make(Composite parent, int style, boolean showLineNumbers, boolean showAnnotations,
		boolean contentAssist, IProject project, String scriptName)
	{
		return GroovyScriptViewerFactory.make(parent, style, showLineNumbers, showAnnotations, contentAssist, project,
			scriptName);
	}

	/**
	 * @return the content assistant the viewer was configured with (null without content assist); installing and
	 *         uninstalling it turns content assist on and off
	 */
	public IContentAssistant getContentAssistant()
	{
		return fContentAssistant;
	}

	/**
	 * @return the value of a property of the viewer, null if it has none
	 */
	public Object getProperty(String key)
	{
		return properties.get(key);
	}

	public void putProperty(String key, Object value)
	{
		properties.put(key, value);
	}

	/**
	 * Turns on or off showing in bold the names the script reads from the context model, reconciled as the script
	 * changes
	 */
	public void setSemanticReconcilerEnabled(boolean enabled)
	{
		// Repeating the current state does nothing, and enabling reconciles the current document
		// at once.
		if (enabled && semanticReconciler == null)
		{
			semanticReconciler = new SemanticReconciler();
			semanticReconciler.install();
		}
		else if (!enabled && semanticReconciler != null)
		{
			semanticReconciler.uninstall();
			semanticReconciler = null;
		}
	}

	/**
	 * Disposes the viewer's control (which unconfigures it) and frees what the viewer holds
	 */
	public void dispose()
	{
		// Turned off first, while the text widget still exists, so the document no longer carries
		// the reconciler's listener, updater and positions.
		setSemanticReconcilerEnabled(false);
		if (getControl() != null && !getControl().isDisposed())
		{
			getControl().dispose();
		}
		// Only a URLClassLoader is closed; any other loader, such as the plug-in's own one the
		// factory falls back to, stays open.
		if (classLoader instanceof URLClassLoader loader)
		{
			try
			{
				loader.close();
			}
			catch (IOException e)
			{
				// Nothing to free then
			}
		}
	}

	IContentAssistant createContentAssistant()
	{
		GroovyContentAssistant assistant = new GroovyContentAssistant();
		assistant.setContentAssistProcessor(new CompletionProcessor(), IDocument.DEFAULT_CONTENT_TYPE);
		assistant.enableAutoActivation(true);
		// Typing a dot, the processor's activation character, opens the proposals after 200 ms.
		assistant.setAutoActivationDelay(200);
		return assistant;
	}

	// The script parsed with a plain name for the text from..to: the expression being completed mostly does not parse
	private ModuleNode parseWithout(IDocument document, int from, int to) throws BadLocationException
	{
		// For example, with the lines a = 1 and foo.ba, and from..to covering foo.ba, the parsed
		// script is a = 1 followed by a line _, so the declaration of a is still found; text after
		// to is kept.
		String script = document.get(0, from) + "_" + document.get(to, document.getLength() - to);
		// Null when the rest of the script does not parse either; callers then skip the script's
		// own methods but still pass null on to GloovyScriptTypeLookup.
		return ASTUtil.parse(script, scriptName).orElse(null);
	}

	// A content assistant installed at most once at a time: the viewer installs it when configured, its users again
	private static final class GroovyContentAssistant extends ContentAssistant
	{
		private boolean installed;

		@Override
		public void install(ITextViewer textViewer)
		{
			// A repeated install or uninstall is ignored, so calls need not be paired.
			if (!installed)
			{
				installed = true;
				super.install(textViewer);
			}
		}

		@Override
		public void uninstall()
		{
			if (installed)
			{
				installed = false;
				super.uninstall();
			}
		}
	}

	// Proposes what may follow the expression before the caret
	private final class CompletionProcessor implements IContentAssistProcessor
	{
		@Override
		public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset)
		{
			IDocument document = viewer.getDocument();
			try
			{
				// For order.items[0].na before the caret, expression is that whole text, nameStart
				// is 15, prefix is na and receiver is order.items[0]. with its dot, so members of
				// order.items[0] are proposed; right after a dot the prefix is empty.
				int start = expressionStart(document, offset);
				String expression = document.get(start, offset - start);
				int nameStart = expression.length();
				while (nameStart > 0 && Character.isJavaIdentifierPart(expression.charAt(nameStart - 1)))
				{
					nameStart--;
				}
				String prefix = expression.substring(nameStart);
				String receiver = expression.substring(0, nameStart);
				ModuleNode module = parseWithout(document, start, offset);
				List<ICompletionProposal> proposals = new ArrayList<>();
				// Without a receiver the candidates are the script's variables, then its methods,
				// then keywords.
				if (receiver.isEmpty())
				{
					Map<String, ClassNode> variables = new LinkedHashMap<>(
						GloovyScriptTypeLookup.getDeclaredVariables(module, classLoader));
					// putIfAbsent keeps the type of a variable the script declares over a context
					// variable of the same name, and the LinkedHashMap lists declared ones first.
					GloovyScriptTypeLookup.getContextVariables().forEach(variables::putIfAbsent);
					variables.forEach((name, type) -> addProposal(proposals, name, name.length(), prefix, offset, name, name + " : "
						+ ASTUtil.getTypeName(type), ISharedImages.IMG_OBJS_LOCAL_VARIABLE));
					if (module != null)
					{
						module.getMethods().forEach(method -> addMethodProposal(proposals, method, prefix, offset));
					}
					// Keywords need a prefix, so Ctrl+Space on an empty name lists only variables
					// and methods.
					if (!prefix.isEmpty())
					{
						for (String keyword : KEYWORDS)
						{
							addProposal(proposals, keyword, keyword.length(), prefix, offset, keyword, keyword, null);
						}
					}
				}
				else if (receiver.endsWith("."))
				{
					// The dot is dropped and the rest parsed as an expression on its own; any
					// other non-empty receiver, such as x[1] right before a name, gets no
					// proposals.
					Optional<ClassNode> type = ASTUtil.parseExpression(receiver.substring(0, receiver.length() - 1))
						.map(receiverExpression -> GloovyScriptTypeLookup.lookupType(receiverExpression, module, classLoader));
					if (type.isPresent())
					{
						Map<String, ClassNode> gloopProperties = GloovyScriptTypeLookup.getProperties(type.get());
						gloopProperties.forEach((name, propertyType) -> addProposal(proposals, name, name.length(), prefix, offset, name,
							name + " : " + ASTUtil.getTypeName(propertyType), ISharedImages.IMG_FIELD_PUBLIC));
						// A type with Gloop properties offers only those; any other type offers
						// its methods instead.
						if (gloopProperties.isEmpty())
						{
							ASTUtil.getMethods(type.get()).forEach(method -> addMethodProposal(proposals, method, prefix, offset));
						}
					}
				}
				return proposals.toArray(new ICompletionProposal[0]);
			}
			catch (BadLocationException e)
			{
				return null;
			}
		}

		// Where the expression ending at offset starts: names joined by dots, with index parts in brackets
		private int expressionStart(IDocument document, int offset) throws BadLocationException
		{
			// Inside brackets every character is taken, so x[a + 1].y is one expression; outside
			// them only dots and identifier characters are, and an unmatched [ ends it.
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
			return start;
		}

		private void addMethodProposal(List<ICompletionProposal> proposals, MethodNode method, String prefix, int offset)
		{
			String name = method.getName();
			String display = name + "(" + ASTUtil.getParametersText(method) + ") : "
				+ ASTUtil.getTypeName(method.getReturnType()) + " - " + method.getDeclaringClass().getNameWithoutPackage();
			// With parameters the caret goes between the parentheses
			int cursor = name.length() + (method.getParameters().length > 0 ? 1 : 2);
			// For example, size without parameters gets cursor 6, after size(), and get with
			// parameters gets 4, between the parentheses.
			addProposal(proposals, name + "()", cursor, prefix, offset, name, display, ISharedImages.IMG_OBJS_PUBLIC);
		}

		private void addProposal(List<ICompletionProposal> proposals, String replacement, int cursor, String prefix,
			int offset, String name, String display, String imageKey)
		{
			// Prefix matches ignore case, so na matches Name, and an empty prefix matches every
			// name.
			if (name.regionMatches(true, 0, prefix, 0, prefix.length()))
			{
				Image image = imageKey == null ? null : JavaUI.getSharedImages().getImage(imageKey);
				// The proposal replaces the typed prefix: with prefix na at offset 17 it replaces
				// offsets 15 to 17.
				proposals.add(new CompletionProposal(replacement, offset - prefix.length(), prefix.length(), cursor, image,
					display, null, null));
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
			return new char[] { '.' };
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

	/*
	 * Finds, a moment after the script changes, the names the script reads from the context model, and shows them in
	 * bold; their positions follow the edits until the script parses again.
	 */
	private final class SemanticReconciler implements ITextPresentationListener, ITextInputListener
	{
		/**
		 * The reconciler's own hash code makes the category distinct for each reconciler, so two
		 * viewers on one document keep separate positions.
		 */
		private final String category = "io.toro.coder.groovy.ui.viewer.contextVariables." + hashCode();
		/**
		 * Moves and deletes this category's positions on each edit, between reparses.
		 */
		private final IPositionUpdater positionUpdater = new DefaultPositionUpdater(category);
		private final IDocumentListener documentListener = new DelayedDocumentListener(500,
			(DocumentListener) e -> reconcile());
		private IDocument document;

		void install()
		{
			addTextPresentationListener(this);
			addTextInputListener(this);
			// The viewer may have no document yet; the input listener connects the one set later.
			connect(getDocument());
		}

		void uninstall()
		{
			removeTextPresentationListener(this);
			removeTextInputListener(this);
			disconnect();
			// Redrawn without the bold ranges, unless the widget is already gone, as during
			// dispose.
			if (getTextWidget() != null && !getTextWidget().isDisposed())
			{
				invalidateTextPresentation();
			}
		}

		@Override
		public void inputDocumentAboutToBeChanged(IDocument oldInput, IDocument newInput)
		{
			// Disconnected before the switch so the old document keeps no category, updater or
			// listener.
			disconnect();
		}

		@Override
		public void inputDocumentChanged(IDocument oldInput, IDocument newInput)
		{
			connect(newInput);
		}

		@Override
		public void applyTextPresentation(TextPresentation presentation)
		{
			if (document == null)
			{
				return;
			}
			IRegion extent = presentation.getExtent();
			try
			{
				for (Position position : document.getPositions(category))
				{
					// Positions whose text was deleted are skipped, and only those overlapping the
					// redrawn extent matter to this presentation.
					if (!position.isDeleted() && position.overlapsWith(extent.getOffset(), extent.getLength()))
					{
						presentation.mergeStyleRange(new StyleRange(position.getOffset(), position.getLength(),
							contextVariableColor, null, SWT.BOLD));
					}
				}
			}
			catch (BadPositionCategoryException e)
			{
				// Not connected (any more)
			}
		}

		private void connect(IDocument newDocument)
		{
			document = newDocument;
			if (document != null)
			{
				// The category exists before the updater and listener are added, and the first
				// reconcile shows bold names without waiting for an edit.
				document.addPositionCategory(category);
				document.addPositionUpdater(positionUpdater);
				document.addDocumentListener(documentListener);
				reconcile();
			}
		}

		private void disconnect()
		{
			if (document != null)
			{
				document.removeDocumentListener(documentListener);
				document.removePositionUpdater(positionUpdater);
				try
				{
					document.removePositionCategory(category);
				}
				catch (BadPositionCategoryException e)
				{
					// Already removed
				}
				document = null;
			}
		}

		private void reconcile()
		{
			// Returns before any parsing when disconnected or when the widget is gone.
			if (document == null || getTextWidget() == null || getTextWidget().isDisposed())
			{
				return;
			}
			ModuleNode module = ASTUtil.parse(document.get(), scriptName).orElse(null);
			if (module == null)
			{
				return;
			}
			// Names the script declares shadow context names, so they are never bold.
			Map<String, ClassNode> declared = GloovyScriptTypeLookup.getDeclaredVariables(module, classLoader);
			Map<String, ClassNode> context = GloovyScriptTypeLookup.getContextVariables();
			List<Position> positions = new ArrayList<>();
			CodeVisitorSupport visitor = new CodeVisitorSupport()
			{
				@Override
				public void visitVariableExpression(VariableExpression expression)
				{
					String name = expression.getName();
					// A leading $ is stripped, so both $order and order match the context name
					// order; nodes with no line (0 or less) or spanning lines are skipped.
					if (!declared.containsKey(name) && context.containsKey(name.startsWith("$") ? name.substring(1) : name)
						&& expression.getLineNumber() > 0 && expression.getLineNumber() == expression.getLastLineNumber())
					{
						try
						{
							positions.add(new Position(document.getLineOffset(expression.getLineNumber() - 1)
								+ expression.getColumnNumber() - 1, expression.getLastColumnNumber() - expression.getColumnNumber()));
						}
						catch (BadLocationException e)
						{
							// Not in the document
						}
					}
				}
			};
			module.getStatementBlock().visit(visitor);
			module.getMethods().forEach(method -> {
				if (method.getCode() != null)
				{
					method.getCode().visit(visitor);
				}
			});
			try
			{
				// Removing and re-adding the category drops every old position at once before the
				// new ones go in.
				document.removePositionCategory(category);
				document.addPositionCategory(category);
				positions.sort(Comparator.comparingInt(Position::getOffset));
				for (Position position : positions)
				{
					document.addPosition(category, position);
				}
			}
			catch (BadPositionCategoryException | BadLocationException e)
			{
				// The document changed under the reconciler: the next change reconciles again
			}
			invalidateTextPresentation();
		}
	}
}
