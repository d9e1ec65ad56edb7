/*
 * Shows the first line of the value in the cell; the button opens a modal dialog with a layout
 * tool bar, a MarkdownViewer and a message label. Each change of the viewer's document runs the
 * cell editor's validator again, showing its message in the label and enabling OK only when there
 * is none. OK copies the document text into the dialog's markdown field, which openDialogBox
 * returns; cancel returns null.
 */
package io.toro.coder.ui.markdown;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A cell editor of Markdown text, e.g. comments: its button opens a dialog with a {@link MarkdownViewer}. The
 * dialog accepts the text only if the validator accepts it.
 */
public class MarkdownCellEditor extends DialogCellEditor
{
	private final String title;

	/**
	 * @param title the title of the dialog
	 */
	public MarkdownCellEditor(Composite parent, String title)
	{
		super(parent);
		this.title = title;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow)
	{
		Object value = getValue();
		// A null value opens the dialog on empty text; any other value is shown through its
		// toString.
		MarkdownDialog dialog = new MarkdownDialog(cellEditorWindow.getShell(), value == null ? "" : value.toString());
		// open blocks until the dialog closes, so markdown is read after okPressed has stored the
		// edited text in it.
		return dialog.open() == Dialog.OK ? dialog.markdown : null;
	}

	@Override
	protected void updateContents(Object value)
	{
		// Shows the first line only
		String text = value == null ? "" : value.toString();
		// E.g. "Title\nBody" shows as "Title ..."; text with no newline shows whole.
		int end = text.indexOf('\n');
		super.updateContents(end < 0 ? text : text.substring(0, end) + " ...");
	}

	private final class MarkdownDialog extends Dialog
	{
		/**
		 * Holds the starting text until OK is pressed, then the edited text.
		 */
		private String markdown;
		private MarkdownViewer viewer;
		private Label messageLabel;

		MarkdownDialog(Shell parent, String markdown)
		{
			super(parent);
			this.markdown = markdown;
		}

		@Override
		protected boolean isResizable()
		{
			return true;
		}

		@Override
		protected void configureShell(Shell shell)
		{
			super.configureShell(shell);
			shell.setText(title);
		}

		@Override
		protected Control createDialogArea(Composite parent)
		{
			Composite area = (Composite)super.createDialogArea(parent);
			MarkdownViewerToolBar toolBar = new MarkdownViewerToolBar(area, SWT.NONE);
			GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).applyTo(toolBar);
			viewer = new MarkdownViewer(area, toolBar.getPreferredLayout(), SWT.BORDER);
			toolBar.setMarkdownViewer(viewer);
			GridDataFactory.fillDefaults().grab(true, true).hint(600, 300).applyTo(viewer);
			// The document listener is added only after this, so setting the starting text runs no
			// validation before the label and the OK button exist.
			viewer.setMarkdown(markdown);
			messageLabel = new Label(area, SWT.WRAP);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(messageLabel);
			viewer.getDocument().addDocumentListener(new IDocumentListener()
			{
				@Override
				public void documentAboutToBeChanged(DocumentEvent event)
				{
				}

				@Override
				public void documentChanged(DocumentEvent event)
				{
					update();
				}
			});
			return area;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent)
		{
			super.createButtonsForButtonBar(parent);
			// Dialog creates the dialog area before the button bar, so this is the first point
			// where the OK button exists to be enabled or disabled.
			update();
		}

		@Override
		protected void okPressed()
		{
			// Read before super.okPressed closes the dialog and disposes the viewer.
			markdown = viewer.getDocument().get();
			super.okPressed();
		}

		private void update()
		{
			// A validator answers null for valid text and a message otherwise; with no validator
			// every text is accepted.
			String message = getValidator() == null ? null : getValidator().isValid(viewer.getDocument().get());
			messageLabel.setText(message == null ? "" : message);
			getButton(IDialogConstants.OK_ID).setEnabled(message == null);
		}
	}
}
