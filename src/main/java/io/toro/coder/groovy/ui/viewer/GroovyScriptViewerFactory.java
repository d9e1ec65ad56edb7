/*
 * Builds each viewer in a fixed order: rulers first, since the viewer is constructed with them,
 * then the viewer with its own class loader and highlight colour. Next comes configure with a
 * Configuration that supplies the syntax reconciler, content assist, undo manager and hovers, then
 * the undo connection and the annotation painter, and last the empty document with its annotation
 * model. Colours come from the Coder theme, else from the JFace colour registry under the same id,
 * with a default put there once. Syntax colouring runs one rule-based scanner over the whole text,
 * as no partitioner is set.
 */
package io.toro.coder.groovy.ui.viewer;

import io.toro.coder.gloop.core.gloovy.ASTUtil;
import io.toro.coder.ui.CoderUIPlugin;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.DefaultTextHover;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.jface.text.contentassist.IContentAssistant;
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
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.AnnotationRulerColumn;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.DefaultAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.texteditor.DefaultMarkerAnnotationAccess;

/**
 * Makes {@link GroovyScriptViewer}s.
 */
public final class GroovyScriptViewerFactory
{
	// The error annotation types shown: JDT's (what the Gloovy script dialog adds) and the editors'
	private static final String[] ERROR_TYPES = { "org.eclipse.jdt.ui.error", "org.eclipse.ui.workbench.texteditor.error" };
	/**
	 * History size of each viewer's TextViewerUndoManager.
	 */
	private static final int UNDO_LEVELS = 100;

	private GroovyScriptViewerFactory()
	{
	}

	/**
	 * Makes a viewer of an empty Groovy script
	 *
	 * @param style the SWT style of the text; {@link SWT#READ_ONLY} makes it not editable
	 * @param showLineNumbers whether a ruler shows the line numbers
	 * @param showAnnotations whether the viewer has an annotation model whose errors it shows: squiggles, ruler icons
	 *        and hovers
	 * @param contentAssist whether the viewer has content assist
	 * @param project the project whose Java class path has the classes the script uses, null for none
	 * @param scriptName the name of the script (its class name)
	 */
	public static GroovyScriptViewer make(Composite parent, int style, boolean showLineNumbers, boolean showAnnotations,
		boolean contentAssist, IProject project, String scriptName)
	{
		// One annotation access serves both the ruler column and the painter.
		IAnnotationAccess annotationAccess = new DefaultMarkerAnnotationAccess();
		// Without line numbers or annotations the viewer gets no ruler at all; otherwise ruler is
		// non-null for both decorator calls below.
		CompositeRuler ruler = showLineNumbers || showAnnotations ? new CompositeRuler() : null;
		if (showAnnotations)
		{
			// The column is 16 pixels wide and draws only the error types.
			AnnotationRulerColumn annotationColumn = new AnnotationRulerColumn(16, annotationAccess);
			for (String type : ERROR_TYPES)
			{
				annotationColumn.addAnnotationType(type);
			}
			ruler.addDecorator(0, annotationColumn);
		}
		if (showLineNumbers)
		{
			LineNumberRulerColumn lineNumbers = new LineNumberRulerColumn();
			lineNumbers.setFont(JFaceResources.getTextFont());
			// Line numbers go right of the annotation column when there is one, at index 1, else
			// at index 0.
			ruler.addDecorator(showAnnotations ? 1 : 0, lineNumbers);
		}
		GroovyScriptViewer viewer = new GroovyScriptViewer(parent, ruler, style, scriptName, makeClassLoader(project),
			color("CODER_COLOR_GLOOVY_VARIABLE", new RGB(0, 0, 192)));
		viewer.getTextWidget().setFont(JFaceResources.getTextFont());
		viewer.configure(new Configuration(showAnnotations, contentAssist));
		// configure has just set the Configuration's undo manager, so it can be connected here to
		// record edits.
		viewer.getUndoManager().connect(viewer);
		if (showAnnotations)
		{
			AnnotationPainter painter = new AnnotationPainter(viewer, annotationAccess);
			for (String type : ERROR_TYPES)
			{
				painter.addAnnotationType(type);
				// Every error type is drawn in the error colour, red unless the theme defines one.
				painter.setAnnotationTypeColor(type, color("CODER_COLOR_ERROR", new RGB(255, 0, 0)));
			}
			viewer.addPainter(painter);
		}
		// An annotation model only with annotations, for the ruler, painter and hovers to read;
		// nothing here adds annotations to it.
		viewer.setDocument(new Document(), showAnnotations ? new AnnotationModel() : null);
		// Editability follows the READ_ONLY bit of the style passed in.
		viewer.setEditable((style & SWT.READ_ONLY) == 0);
		return viewer;
	}

	// The classes of the project's Java class path (its output folders and libraries), else those of the plug-in
	private static ClassLoader makeClassLoader(IProject project)
	{
		// ASTUtil's loader is the parent, so classes the plug-in sees resolve first and the
		// project's classes add to them.
		ClassLoader parent = ASTUtil.class.getClassLoader();
		// A null or closed project, or one whose Java handle does not exist, gives the plug-in's
		// loader itself rather than a new one.
		IJavaProject javaProject = project != null && project.isOpen() ? JavaCore.create(project) : null;
		if (javaProject == null || !javaProject.exists())
		{
			return parent;
		}
		List<URL> urls = new ArrayList<>();
		try
		{
			// The default output folder and each source folder's own output folder, plus
			// libraries; project entries are not followed.
			addLocation(urls, javaProject.getOutputLocation());
			// Passing true skips entries that cannot be resolved instead of failing.
			for (IClasspathEntry entry : javaProject.getResolvedClasspath(true))
			{
				if (entry.getEntryKind() == IClasspathEntry.CPE_LIBRARY)
				{
					addLocation(urls, entry.getPath());
				}
				else if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE && entry.getOutputLocation() != null)
				{
					addLocation(urls, entry.getOutputLocation());
				}
			}
		}
		catch (JavaModelException e)
		{
			// A class path that can't be read: the classes found so far
		}
		// With no URLs the loader only delegates to its parent; dispose closes it since it is a
		// URLClassLoader.
		return new URLClassLoader(urls.toArray(new URL[0]), parent);
	}

	// Adds the file system location of a workspace or file system path
	private static void addLocation(List<URL> urls, IPath path)
	{
		// A workspace path such as /demo/bin maps to its folder on disk; a path not in the
		// workspace, such as an external jar, is used as it is, and a resource with no local
		// location adds nothing.
		IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
		IPath location = resource != null ? resource.getLocation() : path;
		try
		{
			if (location != null)
			{
				urls.add(location.toFile().toURI().toURL());
			}
		}
		catch (MalformedURLException e)
		{
			// Not a location
		}
	}

	// A colour of the theme, else the fallback
	private static Color color(String id, RGB fallback)
	{
		// The Coder theme wins; otherwise the registry entry under the same id is created once
		// from the fallback and reused on later calls.
		Color color = CoderUIPlugin.getColor(id);
		if (color != null)
		{
			return color;
		}
		ColorRegistry registry = JFaceResources.getColorRegistry();
		if (!registry.hasValueFor(id))
		{
			registry.put(id, fallback);
		}
		return registry.get(id);
	}

	private static IToken token(String colorId, RGB fallback, int style)
	{
		return new Token(new TextAttribute(color(colorId, fallback), null, style));
	}

	private static RuleBasedScanner makeScanner()
	{
		// Comments take JFace's qualifier colour rather than a Coder theme colour.
		IToken comment = new Token(new TextAttribute(JFaceResources.getColorRegistry().get(JFacePreferences.QUALIFIER_COLOR)));
		IToken string = token("CODER_COLOR_STRING", new RGB(42, 0, 255), SWT.NORMAL);
		IToken keyword = token("CODER_COLOR_KEYWORD", new RGB(127, 0, 85), SWT.BOLD);
		IToken number = token("CODER_COLOR_NUMBER", new RGB(0, 128, 128), SWT.NORMAL);
		List<IRule> rules = new ArrayList<>();
		// (char) 0 gives comments no escape character, and true lets an unclosed comment or string
		// colour the rest of the text.
		rules.add(new MultiLineRule("/*", "*/", comment, (char) 0, true));
		rules.add(new EndOfLineRule("//", comment));
		// Triple quotes come before single ones; otherwise """ would be read as an empty string
		// followed by an unclosed one.
		rules.add(new MultiLineRule("\"\"\"", "\"\"\"", string, '\\', true));
		rules.add(new MultiLineRule("'''", "'''", string, '\\', true));
		rules.add(new SingleLineRule("\"", "\"", string, '\\'));
		rules.add(new SingleLineRule("'", "'", string, '\\'));
		// Identifiers as a whole, so that digits in them are no numbers
		WordRule words = new WordRule(new IWordDetector()
		{
			@Override
			public boolean isWordStart(char c)
			{
				return Character.isJavaIdentifierStart(c);
			}

			@Override
			public boolean isWordPart(char c)
			{
				return Character.isJavaIdentifierPart(c);
			}
		}, new Token(null));
		// Keywords, the same list completion proposes, are bold; every other identifier gets the
		// attribute-less default token and keeps the plain text colour.
		for (String word : GroovyScriptViewer.KEYWORDS)
		{
			words.addWord(word, keyword);
		}
		rules.add(words);
		rules.add(new NumberRule(number));
		rules.add(new WhitespaceRule(Character::isWhitespace));
		RuleBasedScanner scanner = new RuleBasedScanner();
		scanner.setRules(rules.toArray(new IRule[0]));
		return scanner;
	}

	private static final class Configuration extends SourceViewerConfiguration
	{
		private final boolean showAnnotations;
		private final boolean contentAssist;

		Configuration(boolean showAnnotations, boolean contentAssist)
		{
			this.showAnnotations = showAnnotations;
			this.contentAssist = contentAssist;
		}

		@Override
		public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer)
		{
			DefaultDamagerRepairer damagerRepairer = new DefaultDamagerRepairer(makeScanner())
			{
				// A change may open or close a comment or string of many lines: the whole (short) script is redrawn
				@Override
				public IRegion getDamageRegion(ITypedRegion partition, DocumentEvent event, boolean documentPartitioningChanged)
				{
					return new Region(0, event.getDocument().getLength());
				}
			};
			PresentationReconciler reconciler = new PresentationReconciler();
			reconciler.setDamager(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);
			reconciler.setRepairer(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);
			return reconciler;
		}

		@Override
		public IContentAssistant getContentAssistant(ISourceViewer sourceViewer)
		{
			// Configuration is only given to GroovyScriptViewers, by make, so the cast holds.
			return contentAssist ? ((GroovyScriptViewer) sourceViewer).createContentAssistant() : null;
		}

		@Override
		public IUndoManager getUndoManager(ISourceViewer sourceViewer)
		{
			// A fresh undo manager each time the viewer is configured.
			return new TextViewerUndoManager(UNDO_LEVELS);
		}

		@Override
		public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer)
		{
			// Hovers exist only with annotations: the ruler hover and the text hover show the
			// messages of annotations under the pointer.
			return showAnnotations ? new DefaultAnnotationHover() : null;
		}

		@Override
		public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType)
		{
			return showAnnotations ? new DefaultTextHover(sourceViewer) : null;
		}
	}
}
