/*
 * Lets a cell hold several lines of text, edited in a dialog that checks the text as it is typed.
 * openDialogBox seeds the dialog with the cell's current value and returns the edited text on OK
 * or null otherwise. On every edit the dialog calls validate, which reads the bounds stored by
 * setLengthBounds and then the cell editor's validator. It shows the first failing message and
 * disables OK until the text passes. updateContents puts only the first line in the cell.
 */
package io.toro.coder.ui.control.celleditor;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A cell editor of text of several lines: its button opens a dialog with a text area. The dialog accepts the
 * text only if its length is within the bounds and the validator accepts it.
 */
public class TextAreaDialogCellEditor extends DialogCellEditor
{
	private final String title;
	private Integer minLength;
	private Integer maxLength;

	/**
	 * @param title the title of the dialog
	 */
	public TextAreaDialogCellEditor(Composite parent, String title)
	{
		super(parent);
		this.title = title;
	}

	/**
	 * Sets the bounds of the length of the text; null or a negative number is no bound
	 */
	public void setLengthBounds(Integer minLength, Integer maxLength)
	{
		// A negative bound becomes null, so validate tests only non-null bounds;
		// setLengthBounds(-1, 80) checks only the maximum of 80.
		this.minLength = minLength == null || minLength < 0 ? null : minLength;
		this.maxLength = maxLength == null || maxLength < 0 ? null : maxLength;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow)
	{
		Object value = getValue();
		TextAreaDialog dialog = new TextAreaDialog(cellEditorWindow.getShell(), value == null ? "" : value.toString());
		// Cancel or closing the dialog gives null instead of the unchanged text.
		return dialog.open() == Dialog.OK ? dialog.text : null;
	}

	@Override
	protected void updateContents(Object value)
	{
		// Shows the first line only
		String text = value == null ? "" : value.toString();
		int end = text.indexOf('\n');
		// For "a\nb" the cell shows "a ...".
		super.updateContents(end < 0 ? text : text.substring(0, end) + " ...");
	}

	private String validate(String text)
	{
		// The minimum, then the maximum, then the validator; the first failure's message is shown.
		// With minLength 3, "ab" gives "Must have at least 3 characters".
		if (minLength != null && text.length() < minLength)
		{
			return String.format("Must have at least %d characters", minLength);
		}
		if (maxLength != null && text.length() > maxLength)
		{
			return String.format("Must have at most %d characters", maxLength);
		}
		return getValidator() == null ? null : getValidator().isValid(text);
	}

	private final class TextAreaDialog extends Dialog
	{
		private String text;
		private Text textArea;
		private Label messageLabel;

		TextAreaDialog(Shell parent, String text)
		{
			super(parent);
			// Holds the initial text until okPressed replaces it with the edited one.
			this.text = text;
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
			textArea = new Text(area, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
			textArea.setFont(JFaceResources.getTextFont());
			textArea.setText(text);
			GridDataFactory.fillDefaults().grab(true, true).hint(500, 250).applyTo(textArea);
			messageLabel = new Label(area, SWT.WRAP);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(messageLabel);
			textArea.addModifyListener(e -> update());
			return area;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent)
		{
			super.createButtonsForButtonBar(parent);
			// The OK button exists only after the super call, so the first check of the initial
			// text runs here rather than in createDialogArea.
			update();
		}

		@Override
		protected void okPressed()
		{
			// Read before super.okPressed closes the dialog and disposes the text area.
			text = textArea.getText();
			super.okPressed();
		}

		private void update()
		{
			String message = validate(textArea.getText());
			messageLabel.setText(message == null ? "" : message);
			getButton(IDialogConstants.OK_ID).setEnabled(message == null);
		}
	}
}
