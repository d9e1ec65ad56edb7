/*
 * Lets a user edit a list of values as plain text, with one value per line, in a resizable dialog.
 * Each value is rendered with the toString function. Once typing pauses, every non-blank line is
 * checked by the validator. Invalid lines get a red squiggle, the first error message appears
 * below the text, and OK is disabled. On OK, close parses each non-blank line with fromString and
 * refills the list given to the constructor. On any other return code it sets the list reference
 * to null, so getValues signals a cancel.
 */
package io.toro.coder.gloop.ui.property;

import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class EditValuesDialog<T> extends Dialog
{
	/**
	 * Key of the dialog settings section where this dialog's bounds are stored and restored.
	 */
	public static final String ID_EDIT_VALUES_DIALOG = "io.toro.coder.gloop.ui.editValuesDialog";
	
	private TextViewer textViewer;
	private CLabel invalidLbl;
	private Function<String, T> fromString;
	private Function<T, String> toString;
	private Function<String, String> validator;
	private List<T> values;
	/**
	 * Title and info keep these defaults unless setTitle and setInfo run before open, because
	 * configureShell and createDialogArea read them only while the dialog is being built.
	 */
	private String title = "Values";
	private String info = "Enter a value on each line";
	
	public EditValuesDialog(Shell parentShell, Function<String, T> fromString, Function<T, String> toString, Function<String, String> validator, List<T> choices) 
	{
		super(parentShell);
		this.fromString = fromString;
		this.toString = toString;
		this.validator = validator;
		// The list is stored as given, not copied, so the caller's own list is cleared and
		// refilled on OK.
		this.values = choices;
	}
	
	/**
	 * Opens a dialog using the parameters and returns a list of valid values, null if canceled.
	 * The validator function returns an error message if the value is invalid.
	 */
	public static <T> List<T> editValues(Shell parentShell, String title, String info, Function<String, T> fromString, Function<T, String> toString, Function<String, String> validator, List<T> values)
	{
		EditValuesDialog<T> dialog = new EditValuesDialog<>(parentShell, fromString, toString, validator, values);
		dialog.setTitle(title);
		dialog.setInfo(info);
		// With JFace's default blocking open, this returns only after the dialog closes, so
		// getValues already holds the parsed list or null.
		dialog.open();
		return dialog.getValues();
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite composite = (Composite) super.createDialogArea(parent);
		
		LabelBuilder.newLabel(composite, info);
		
		textViewer = new TextViewer(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		textViewer.getTextWidget().setFont(JFaceResources.getTextFont());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(textViewer.getTextWidget());
		
		// Initial text joins each value's string form with the platform line separator; for
		// example [1, 2] becomes "1", a separator, then "2", and an empty list gives an empty
		// document.
		textViewer.setDocument(new Document(values.stream().map(toString).collect(Collectors.joining(System.lineSeparator()))));
		
		// Validation runs 300 ms after the last modification rather than on every keystroke.
		WidgetProperties.text(SWT.Modify).observeDelayed(300,textViewer.getTextWidget()).addChangeListener(e -> validateFormats());
		
		// MOD1+Enter revalidates at once, skipping the delay, and presses OK only if the fresh
		// check left the button enabled.
		textViewer.getTextWidget().addKeyListener(KeyListener.keyPressedAdapter(e -> { if (e.keyCode == SWT.CR && (e.stateMask & SWT.MOD1) != 0) { validateFormats(); if (getButton(IDialogConstants.OK_ID).isEnabled()) okPressed(); } }));
		
		invalidLbl = new CLabel(composite, SWT.NONE);
		// The warning label is excluded from the layout until an error exists, so it takes no
		// space while the text is valid.
		GridDataFactory.fillDefaults().exclude(true).applyTo(invalidLbl);
		invalidLbl.setImage(CoderUIPlugin.getImage(Images.WARNING));
		invalidLbl.setText("Invalid choices");
		invalidLbl.setVisible(false);
		
		return composite;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, OK, DialogUtil.getOkMod1ReturnButtonLabel(), true);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	    // Validation must run after the OK button exists, because it enables or disables that
	    // button; JFace builds the dialog area before the button bar, so an initially invalid list
	    // opens with OK disabled.
	    validateFormats();
	}
	
	@Override
	protected void configureShell(Shell newShell) 
	{
		super.configureShell(newShell);
		newShell.setText(title);
	}
	
	@Override
	protected IDialogSettings getDialogBoundsSettings() 
	{
		IDialogSettings settings = GloopUIPlugin.getInstance().getDialogSettings().getSection(ID_EDIT_VALUES_DIALOG);
		if (settings == null) 
		{
			settings = GloopUIPlugin.getInstance().getDialogSettings().addNewSection(ID_EDIT_VALUES_DIALOG);
			// The 400 by 300 default size is written only when the section is first created; later
			// bounds come from the saved section.
			settings.put("DIALOG_WIDTH", 400);
			settings.put("DIALOG_HEIGHT", 300);
		}
		return settings;
	}
	
	@Override
	protected boolean isResizable()
	{
		return true;
	}
	
	@Override
	public boolean close()
	{
		if (getReturnCode() == OK)
		{
			values.clear();
			// Text splits on LF or CRLF and drops blank or whitespace-only lines; the other lines
			// go to fromString untrimmed, so "a", an empty line and " b" yield two values, "a" and
			// " b". An exception from fromString is not caught here.
			values.addAll(Stream.of(textViewer.getDocument().get().split("\\r?\\n")).filter(s -> !StringUtils.isBlank(s)).map(fromString).collect(Collectors.toList()));
		}
		else 
		{
			values = null;
		}
		
		return super.close();
	}
	
	public List<T> getValues()
	{
		return values;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public void setInfo(String info)
	{
		this.info = info;
	}
	
	private void validateFormats() 
	{
		List<StyleRange> styles = new ArrayList<>();
		IDocument doc = textViewer.getDocument();
		int lineCount = doc.getNumberOfLines();
		String invalidMsg = null;
		for (int line = 0; line < lineCount; line++) 
		{
			try 
			{
				int offset = doc.getLineOffset(line);
				String string = doc.get(offset, doc.getLineLength(line));
				// getLineLength counts the line delimiter, so removing the separator leaves only
				// the line's text.
				string = string.replace(System.lineSeparator(), "");
				if (!StringUtils.isBlank(string)) 
				{
					String message = null;
					try 
					{
						// The validator returns null for a valid line and an error message
						// otherwise; an exception it throws counts as an error, and its message is
						// used.
						message = validator.apply(string);
					} 
					catch (Exception e) 
					{
						message = e.getLocalizedMessage();
					}
					
					if (message != null) 
					{
						// Only the first invalid line's message is shown, though every invalid
						// line is underlined.
						if (invalidMsg == null) invalidMsg = message;
						StyleRange style = new StyleRange();
						style.underline = true;
						style.underlineColor = Display.getDefault().getSystemColor(SWT.COLOR_RED);
						style.underlineStyle = SWT.UNDERLINE_SQUIGGLE;
						// Worked example: in "1\nabc\n3" with "abc" rejected, the second line
						// starts at offset 2, so the squiggle covers offsets 2 to 4.
						style.start = offset;
						style.length = string.length();
						styles.add(style);
					}
					
				}
			} 
			catch (BadLocationException e) 
			{
			}
		}
		
		// Setting the full array replaces all earlier styles, so lines that became valid lose
		// their underline.
		textViewer.getTextWidget().setStyleRanges(styles.toArray(new StyleRange[0]));
		
		if (!styles.isEmpty()) 
		{
			((GridData) invalidLbl.getLayoutData()).exclude = false;
			invalidLbl.setVisible(true);
			invalidLbl.setText(invalidMsg);
			enableOKButton(false);
		} 
		else 
		{
			invalidLbl.setVisible(false);
			invalidLbl.setText("");
			((GridData) invalidLbl.getLayoutData()).exclude = true;
			enableOKButton(true);
		}
		
		// Relayout makes the changed exclude flag take effect, showing or reclaiming the label's
		// space.
		invalidLbl.getParent().layout();
	}
	
	private void enableOKButton(boolean enabled)
	{
		getButton(IDialogConstants.OK_ID).setEnabled(enabled);
	}
	

}
