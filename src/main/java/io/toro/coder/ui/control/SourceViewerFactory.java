package io.toro.coder.ui.control;

import io.toro.coder.ui.CoderUIPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.NumberRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

/**
 * Makes source viewers of JSON, XML and YAML with syntax colours, and adds the usual text actions to text
 * viewers: a context menu and the undo and redo keys.
 */
public final class SourceViewerFactory
{
	private static final String COLOR_STRING = "CODER_COLOR_STRING";
	private static final String COLOR_NUMBER = "CODER_COLOR_NUMBER";
	private static final String COLOR_KEYWORD = "CODER_COLOR_KEYWORD";
	/**
	 * The number of edits that can be undone.
	 */
	private static final int UNDO_LEVELS = 100;

	private SourceViewerFactory()
	{
	}

	/**
	 * @param showLineNumbers whether a ruler shows the line numbers
	 * @param style the SWT style of the viewer
	 * @return a viewer of JSON with an empty document
	 */
	public static SourceViewer makeJSONSourceViewer(Composite parent, boolean showLineNumbers, int style)
	{
		return makeSourceViewer(parent, showLineNumbers, style, () -> {
			List<IRule> rules = new ArrayList<>();
			// The scanner tries rules in order and the first match wins, so strings go before
			// keywords and numbers. A backslash escapes a quote, so \" does not end the string.
			rules.add(new SingleLineRule("\"", "\"", token(COLOR_STRING), '\\'));
			rules.add(keywords("true", "false", "null"));
			rules.add(new NumberRule(token(COLOR_NUMBER)));
			return rules;
		});
	}

	/**
	 * @param showLineNumbers whether a ruler shows the line numbers
	 * @param style the SWT style of the viewer
	 * @return a viewer of XML with an empty document
	 */
	public static SourceViewer makeXMLSourceViewer(Composite parent, boolean showLineNumbers, int style)
	{
		return makeSourceViewer(parent, showLineNumbers, style, () -> {
			List<IRule> rules = new ArrayList<>();
			// Comments and CDATA come before the tag rule. Otherwise <!-- would be coloured as a
			// tag ending at the first >.
			rules.add(new MultiLineRule("<!--", "-->", commentToken()));
			rules.add(new MultiLineRule("<![CDATA[", "]]>", token(COLOR_STRING)));
			rules.add(new MultiLineRule("<", ">", token(COLOR_KEYWORD)));
			return rules;
		});
	}

	/**
	 * @param showLineNumbers whether a ruler shows the line numbers
	 * @param style the SWT style of the viewer
	 * @return a viewer of YAML with an empty document
	 */
	public static SourceViewer makeYAMLSourceViewer(Composite parent, boolean showLineNumbers, int style)
	{
		return makeSourceViewer(parent, showLineNumbers, style, () -> {
			List<IRule> rules = new ArrayList<>();
			// This comes first, so the rest of a line after # is coloured as a comment.
			rules.add(new EndOfLineRule("#", commentToken()));
			rules.add(new SingleLineRule("\"", "\"", token(COLOR_STRING), '\\'));
			// No escape character is given. A doubled '' closes the string and opens another, and
			// both keep the string colour.
			rules.add(new SingleLineRule("'", "'", token(COLOR_STRING)));
			// The detector below accepts ~ as a word start so that this entry can match.
			rules.add(keywords("true", "false", "null", "yes", "no", "~"));
			rules.add(new NumberRule(token(COLOR_NUMBER)));
			return rules;
		});
	}

	/**
	 * Adds a context menu with Copy and Select All to viewer
	 */
	public static void addBasicReadOnlySourceViewerActions(TextViewer viewer)
	{
		addMenu(viewer, false);
	}

	/**
	 * Adds a context menu with Undo, Redo, Cut, Copy, Paste and Select All to viewer; Undo and Redo work once
	 * {@link #supportUndo(TextViewer)} gave viewer an undo manager
	 */
	public static void addBasicSourceViewerActions(TextViewer viewer)
	{
		addMenu(viewer, true);
	}

	/**
	 * Gives viewer an undo manager of its typing unless it has one, and undoes and redoes on Ctrl+Z, Ctrl+Y and
	 * Ctrl+Shift+Z
	 */
	public static void supportUndo(TextViewer viewer)
	{
		if (viewer.getUndoManager() == null)
		{
			TextViewerUndoManager undoManager = new TextViewerUndoManager(UNDO_LEVELS);
			viewer.setUndoManager(undoManager);
			undoManager.connect(viewer);
		}
		viewer.getTextWidget().addListener(SWT.KeyDown, e -> {
			// The key is lower-cased so that Z compares as z.
			int key = Character.toLowerCase(e.keyCode);
			// Mouse button bits are masked off, and the modifiers must match exactly, so for
			// example Ctrl+Alt+Z does nothing. MOD1 is Ctrl, or Command on macOS.
			int modifiers = e.stateMask & SWT.MODIFIER_MASK;
			int operation = -1;
			if (key == 'z' && modifiers == SWT.MOD1)
			{
				operation = ITextOperationTarget.UNDO;
			}
			else if ((key == 'y' && modifiers == SWT.MOD1) || (key == 'z' && modifiers == (SWT.MOD1 | SWT.SHIFT)))
			{
				operation = ITextOperationTarget.REDO;
			}
			if (operation != -1 && viewer.canDoOperation(operation))
			{
				viewer.doOperation(operation);
				// The key is consumed only when an operation ran. Other keys reach the widget as
				// usual.
				e.doit = false;
			}
		});
	}

	private static SourceViewer makeSourceViewer(Composite parent, boolean showLineNumbers, int style,
		RuleFactory ruleFactory)
	{
		CompositeRuler ruler = null;
		if (showLineNumbers)
		{
			LineNumberRulerColumn lineNumbers = new LineNumberRulerColumn();
			lineNumbers.setFont(JFaceResources.getTextFont());
			ruler = new CompositeRuler();
			ruler.addDecorator(0, lineNumbers);
		}
		SourceViewer viewer = new SourceViewer(parent, ruler, style);
		viewer.getTextWidget().setFont(JFaceResources.getTextFont());
		viewer.configure(new SourceViewerConfiguration()
		{
			@Override
			public IUndoManager getUndoManager(ISourceViewer sourceViewer)
			{
				// Only with supportUndo(..)
				return null;
			}

			@Override
			public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer)
			{
				RuleBasedScanner scanner = new RuleBasedScanner();
				// The rule factory must return a new, mutable list, because the whitespace rule is
				// appended to it.
				List<IRule> rules = ruleFactory.makeRules();
				rules.add(new WhitespaceRule(Character::isWhitespace));
				scanner.setRules(rules.toArray(new IRule[0]));
				DefaultDamagerRepairer damagerRepairer = new DefaultDamagerRepairer(scanner);
				PresentationReconciler reconciler = new PresentationReconciler();
				// The whole document is one content type, scanned by one scanner.
				reconciler.setDamager(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);
				reconciler.setRepairer(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);
				return reconciler;
			}
		});
		viewer.setDocument(new Document());
		// The viewer is editable unless the style has READ_ONLY.
		viewer.setEditable((style & SWT.READ_ONLY) == 0);
		return viewer;
	}

	private static IToken token(String colorId)
	{
		return new Token(new TextAttribute(CoderUIPlugin.getColor(colorId)));
	}

	private static IToken commentToken()
	{
		// Comments take the JFace qualifier colour.
		Color color = JFaceResources.getColorRegistry().get(JFacePreferences.QUALIFIER_COLOR);
		return new Token(new TextAttribute(color));
	}

	private static IRule keywords(String... words)
	{
		WordRule rule = new WordRule(new IWordDetector()
		{
			@Override
			public boolean isWordStart(char c)
			{
				// ~ may start a word so that YAML's ~ can match as a keyword.
				return Character.isLetter(c) || c == '~';
			}

			@Override
			public boolean isWordPart(char c)
			{
				return Character.isLetterOrDigit(c);
			}
		}, new Token(null));
		IToken keyword = token(COLOR_KEYWORD);
		for (String word : words)
		{
			rule.addWord(word, keyword);
		}
		return rule;
	}

	private static void addMenu(TextViewer viewer, boolean editable)
	{
		StyledText text = viewer.getTextWidget();
		MenuManager menuManager = new MenuManager();
		if (editable)
		{
			menuManager.add(new OperationAction(viewer, "&Undo", ITextOperationTarget.UNDO));
			menuManager.add(new OperationAction(viewer, "&Redo", ITextOperationTarget.REDO));
			menuManager.add(new Separator());
			menuManager.add(new OperationAction(viewer, "Cu&t", ITextOperationTarget.CUT));
		}
		menuManager.add(new OperationAction(viewer, "&Copy", ITextOperationTarget.COPY));
		if (editable)
		{
			menuManager.add(new OperationAction(viewer, "&Paste", ITextOperationTarget.PASTE));
		}
		menuManager.add(new Separator());
		menuManager.add(new OperationAction(viewer, "Select &All", ITextOperationTarget.SELECT_ALL));
		// Every item is updated before the menu shows, so each action's enablement follows the
		// current state of the viewer.
		menuManager.addMenuListener(manager -> {
			for (IContributionItem item : manager.getItems())
			{
				item.update();
			}
		});
		text.setMenu(menuManager.createContextMenu(text));
		// The menu manager is disposed together with the text widget.
		text.addDisposeListener(e -> menuManager.dispose());
	}

	@FunctionalInterface
	private interface RuleFactory
	{
		List<IRule> makeRules();
	}

	// Runs a text operation of the viewer, enabled when the viewer can do it
	private static final class OperationAction extends Action
	{
		private final TextViewer viewer;
		private final int operation;

		OperationAction(TextViewer viewer, String text, int operation)
		{
			super(text, IAction.AS_PUSH_BUTTON);
			this.viewer = viewer;
			this.operation = operation;
		}

		@Override
		public boolean isEnabled()
		{
			return viewer.canDoOperation(operation);
		}

		@Override
		public void run()
		{
			// This is checked again because run can be called without isEnabled being asked first.
			if (viewer.canDoOperation(operation))
			{
				viewer.doOperation(operation);
			}
		}
	}
}
