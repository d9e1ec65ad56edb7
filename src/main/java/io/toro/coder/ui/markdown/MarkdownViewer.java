package io.toro.coder.ui.markdown;

import io.toro.coder.ui.contentassist.InfoUtil;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * An editor of Markdown text, e.g. comments: a text viewer of the Markdown source and a preview of it as HTML,
 * shown one or both as its {@link Layout} says. The preview is a browser; where no browser is available it is a
 * read-only text of the rendered content.
 */
public class MarkdownViewer extends Composite
{
	/**
	 * What a {@link MarkdownViewer} shows
	 */
	public enum Layout
	{
		SOURCE_ONLY("Source"),
		PREVIEW_ONLY("Preview"),
		SIDE_BY_SIDE("Source and Preview");

		private final String label;

		Layout(String label)
		{
			this.label = label;
		}

		/**
		 * @return the name of the layout shown to the user
		 */
		public String getLabel()
		{
			return label;
		}
	}

	/**
	 * Milliseconds after the last edit before the preview is rendered again.
	 */
	private static final int PREVIEW_DELAY = 300;

	private final SashForm sashForm;
	private final SourceViewer sourceViewer;
	private final Browser browser;
	private final StyledText previewText;
	/**
	 * One Runnable instance is passed to timerExec each time, so a pending update is rescheduled
	 * instead of queued again. Fast typing renders once.
	 */
	private final Runnable previewUpdate = this::updatePreview;
	private Layout layout;
	/**
	 * The preview starts outdated so the first time it is shown it renders.
	 */
	private boolean previewOutdated = true;

	/**
	 * @param layout what the viewer shows
	 * @param style the SWT style of the viewer
	 */
	public MarkdownViewer(Composite parent, Layout layout, int style)
	{
		this(parent, layout, false, style);
	}

	/**
	 * @param layout what the viewer shows
	 * @param infoColors whether the viewer has the colours of tool tips
	 * @param style the SWT style of the viewer
	 */
	public MarkdownViewer(Composite parent, Layout layout, boolean infoColors, int style)
	{
		super(parent, style);
		GridLayoutFactory.fillDefaults().applyTo(this);
		sashForm = new SashForm(this, SWT.HORIZONTAL);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(sashForm);

		sourceViewer = new SourceViewer(sashForm, null, SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
		sourceViewer.setDocument(new Document());
		sourceViewer.getTextWidget().setFont(JFaceResources.getTextFont());
		sourceViewer.getTextWidget().setMargins(4, 4, 4, 4);

		Browser newBrowser = null;
		try
		{
			newBrowser = new Browser(sashForm, SWT.NONE);
		}
		catch (SWTError e)
		{
			// No browser on this system: the preview is plain text
		}
		browser = newBrowser;
		if (browser != null)
		{
			// JavaScript is disabled, so the preview only renders the HTML.
			browser.setJavascriptEnabled(false);
			browser.addLocationListener(new LocationAdapter()
			{
				@Override
				public void changing(LocationEvent event)
				{
					// Links open outside, the preview stays
					if (!"about:blank".equals(event.location))
					{
						event.doit = false;
						// Only http and https links are launched. Other locations are blocked
						// without opening anything.
						if (isWebLink(event.location))
						{
							Program.launch(event.location);
						}
					}
				}
			});
			previewText = null;
		}
		else
		{
			previewText = new StyledText(sashForm, SWT.MULTI | SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY);
			previewText.setMargins(4, 4, 4, 4);
		}

		if (infoColors)
		{
			Color background = getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND);
			Color foreground = getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND);
			// getBrowser gives whichever preview control exists, the browser or the plain text.
			for (Control control : new Control[] { this, sashForm, sourceViewer.getTextWidget(), getBrowser() })
			{
				control.setBackground(background);
				control.setForeground(foreground);
			}
		}
		else
		{
			// The composite takes the text's background so the margins around the children blend
			// in.
			setBackground(sourceViewer.getTextWidget().getBackground());
		}

		sourceViewer.getDocument().addDocumentListener(new IDocumentListener()
		{
			@Override
			public void documentAboutToBeChanged(DocumentEvent event)
			{
			}

			@Override
			public void documentChanged(DocumentEvent event)
			{
				previewOutdated = true;
				// While only the source shows, nothing renders. The outdated flag keeps the change
				// for when the preview is shown.
				if (isPreviewShown())
				{
					getDisplay().timerExec(PREVIEW_DELAY, previewUpdate);
				}
			}
		});
		setViewerLayout(layout);
	}

	/**
	 * @return the viewer of the Markdown source
	 */
	public SourceViewer getSourceViewer()
	{
		return sourceViewer;
	}

	/**
	 * @return the document of the Markdown source
	 */
	public IDocument getDocument()
	{
		return sourceViewer.getDocument();
	}

	/**
	 * @return the control of the preview: a {@link Browser}, or a read-only text where no browser is available
	 */
	public Control getBrowser()
	{
		return browser != null ? browser : previewText;
	}

	/**
	 * Sets the Markdown source, which may hold HTML, and shows it
	 */
	public void setMarkdown(String markdown)
	{
		getDocument().set(markdown == null ? "" : markdown);
		// set also schedules a delayed update through the document listener. That update finds the
		// preview current and returns.
		if (isPreviewShown())
		{
			updatePreview();
		}
	}

	public Layout getViewerLayout()
	{
		return layout;
	}

	/**
	 * Shows the source, the preview or both
	 */
	public void setViewerLayout(Layout layout)
	{
		// A null layout means the source only.
		this.layout = layout == null ? Layout.SOURCE_ONLY : layout;
		switch (this.layout)
		{
			case SOURCE_ONLY:
				sashForm.setMaximizedControl(sourceViewer.getControl());
				break;
			case PREVIEW_ONLY:
				sashForm.setMaximizedControl(getBrowser());
				break;
			default:
				sashForm.setMaximizedControl(null);
				break;
		}
		if (isPreviewShown())
		{
			updatePreview();
		}
	}

	private boolean isPreviewShown()
	{
		return layout != Layout.SOURCE_ONLY;
	}

	private void updatePreview()
	{
		// The timer may fire after disposal. A preview that is not outdated is not rendered again.
		if (isDisposed() || !previewOutdated)
		{
			return;
		}
		previewOutdated = false;
		String html = InfoUtil.markdownToHtml(getDocument().get());
		html = html == null ? "" : html;
		if (browser != null)
		{
			browser.setText(toDocument(html));
		}
		else
		{
			previewText.setText(toPlainText(html));
		}
	}

	// A page of the HTML in the font and colours of the viewer
	private String toDocument(String html)
	{
		// Only the first font data is used for the page font.
		FontData font = getFont().getFontData()[0];
		return new StringBuilder("<html><head><meta charset=\"utf-8\"><style>body{font-family:'")
			.append(font.getName())
			.append("',sans-serif;font-size:")
			.append(font.getHeight())
			.append("pt;color:")
			.append(toCss(getBrowser().getForeground().getRGB()))
			.append(";background-color:")
			.append(toCss(getBackground().getRGB()))
			.append(";margin:4px;}pre,code{font-family:monospace;}</style></head><body>")
			.append(html)
			.append("</body></html>")
			.toString();
	}

	private static String toCss(RGB rgb)
	{
		// For example RGB 255, 128, 0 gives "#ff8000".
		return String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue);
	}

	private static boolean isWebLink(String location)
	{
		return location != null
			&& (location.regionMatches(true, 0, "http://", 0, 7) || location.regionMatches(true, 0, "https://", 0, 8));
	}

	private static String toPlainText(String html)
	{
		// Line-ending tags become newlines before all tags are stripped. &amp; is decoded last so
		// "&amp;lt;" stays "&lt;". Runs of three or more newlines shrink to one blank line.
		return html.replaceAll("(?i)<br\\s*/?>|</(p|div|li|h[1-6]|pre|tr)>", "\n")
			.replaceAll("(?i)<li[^>]*>", "• ")
			.replaceAll("<[^>]*>", "")
			.replace("&lt;", "<")
			.replace("&gt;", ">")
			.replace("&quot;", "\"")
			.replace("&#39;", "'")
			.replace("&nbsp;", " ")
			.replace("&amp;", "&")
			.replaceAll("\n{3,}", "\n\n")
			.strip();
	}
}
