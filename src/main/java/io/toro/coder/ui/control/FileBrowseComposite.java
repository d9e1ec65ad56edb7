package io.toro.coder.ui.control;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Locale;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.URLTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A text field for the path of a file or a URL, with a Browse... button that picks a file and drop support for
 * files and URLs.
 */
public class FileBrowseComposite extends Composite
{
	/**
	 * The protocols of the URLs accepted unless {@link #setValidProtocols(String[])} says otherwise
	 */
	public static final String[] DEFAULT_PROTOCOLS = { "http", "https", "file" };

	private final Shell shell;
	private final Text text;
	private String[] extensions = new String[0];
	private String[] names = new String[0];
	private String[] validProtocols = DEFAULT_PROTOCOLS;

	/**
	 * @param shell the parent of the file dialog
	 */
	public FileBrowseComposite(Composite parent, int style, Shell shell)
	{
		super(parent, style);
		this.shell = shell;
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(this);

		text = new Text(this, SWT.BORDER | SWT.SINGLE);
		GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(text);

		Button browseButton = new Button(this, SWT.PUSH);
		browseButton.setText("Browse...");
		browseButton.addListener(SWT.Selection, e -> browse());

		DropTarget dropTarget = new DropTarget(text, DND.DROP_COPY | DND.DROP_LINK | DND.DROP_DEFAULT);
		dropTarget.setTransfer(new Transfer[] { FileTransfer.getInstance(), URLTransfer.getInstance(),
			TextTransfer.getInstance() });
		dropTarget.addDropListener(new DropTargetAdapter()
		{
			@Override
			public void dragEnter(DropTargetEvent event)
			{
				// A default or move drop becomes a copy when the source allows copying, and
				// otherwise a link, so the source is never asked to delete what it dropped.
				if (event.detail == DND.DROP_DEFAULT || event.detail == DND.DROP_MOVE)
				{
					event.detail = (event.operations & DND.DROP_COPY) != 0 ? DND.DROP_COPY : DND.DROP_LINK;
				}
			}

			@Override
			public void drop(DropTargetEvent event)
			{
				// A file drop gives an array of paths, and only the first is kept. URL and text
				// drops give one string, which is trimmed here.
				if (event.data instanceof String[] && ((String[])event.data).length > 0)
				{
					text.setText(((String[])event.data)[0]);
				}
				else if (event.data instanceof String)
				{
					text.setText(((String)event.data).trim());
				}
			}
		});
	}

	/**
	 * @return the text field
	 */
	public Text getTextControl()
	{
		return text;
	}

	/**
	 * @return the path or URL entered, without surrounding blanks
	 */
	public String getText()
	{
		return text.getText().trim();
	}

	/**
	 * Sets the filters of the file dialog
	 *
	 * @param extensionsAndNames pairs of a filter extension and its name, e.g. "*.xsd", "XML Schema (*.xsd)"
	 */
	public void setExtensionsAndNames(String[] extensionsAndNames)
	{
		// Entries are taken in pairs. An odd last entry is ignored, so 5 entries give 2 filters.
		int count = extensionsAndNames.length / 2;
		extensions = new String[count];
		names = new String[count];
		for (int i = 0; i < count; i++)
		{
			extensions[i] = extensionsAndNames[2 * i];
			names[i] = extensionsAndNames[2 * i + 1];
		}
	}

	/**
	 * @param validProtocols the protocols of the URLs accepted, e.g. "http", "https", "file"
	 */
	public void setValidProtocols(String[] validProtocols)
	{
		// The array is copied, so later changes to the caller's array do not change the protocols
		// accepted.
		this.validProtocols = validProtocols.clone();
	}

	/**
	 * @return whether the text is the path of an existing file or a URL with a valid protocol, a file URL of an
	 *         existing file
	 */
	public boolean isValidFileOrUrl()
	{
		String value = getText();
		if (value.isEmpty())
		{
			return false;
		}
		// An existing file path is accepted before any URI parsing. A path that is not a valid
		// URI, for example one with backslashes or spaces, ends in the catch below.
		if (new File(value).isFile())
		{
			return true;
		}
		try
		{
			URI uri = new URI(value);
			String scheme = uri.getScheme();
			// The scheme is compared ignoring case. A value with no scheme fails here.
			if (scheme == null || Arrays.stream(validProtocols).noneMatch(scheme::equalsIgnoreCase))
			{
				return false;
			}
			if ("file".equals(scheme.toLowerCase(Locale.ROOT)))
			{
				// A file URL must point at an existing file, for example file:/tmp/a.xsd.
				return uri.getPath() != null && new File(uri.getPath()).isFile();
			}
			// Other protocols need a host, so an opaque value such as http:foo is refused.
			return uri.getHost() != null;
		}
		catch (URISyntaxException e)
		{
			return false;
		}
	}

	private void browse()
	{
		FileDialog dialog = new FileDialog(shell, SWT.OPEN | SWT.SHEET);
		dialog.setFilterExtensions(extensions);
		dialog.setFilterNames(names);
		File current = new File(getText());
		// The dialog starts at the current file only when the text names an existing one.
		if (current.isFile())
		{
			dialog.setFilterPath(current.getParent());
			dialog.setFileName(current.getName());
		}
		String path = dialog.open();
		// The dialog gives null when cancelled, which keeps the text as it is.
		if (path != null)
		{
			text.setText(path);
		}
	}
}
