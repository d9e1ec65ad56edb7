/*
 * Resizable dialog for editing date patterns, one per line, in a text viewer. A read-only preview
 * beside it shows a fixed timestamp formatted by each line. Edits trigger validateFormats after a
 * 300 ms pause; it underlines bad patterns, shows a warning label and disables OK. Ctrl or
 * Cmd+Enter validates at once and submits if OK is enabled, and Ctrl+Space offers the default
 * formats as proposals that replace the caret's line. On OK the caller's list is overwritten with
 * the non-blank, de-duplicated lines; any other close sets the result to null.
 */
package io.toro.coder.gloop.ui.modelviewer.property;

import io.toro.coder.gloop.core.model.GloopDateObservable;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.util.DialogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.jface.fieldassist.IControlContentAdapter2;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EditDateFormatsDialog extends Dialog {
	/**
	 * Key of the dialog-settings section that holds this dialog's saved bounds.
	 */
	public static final String ID_EDIT_DATE_FORMAT_DIALOG = "io.toro.coder.gloop.ui.editDateFormatsDialog";

	private TextViewer textViewer;
	private Text previewer;
	private List<String> dateFormats;
	private CLabel invalidLbl;
	/**
	 * Captured once in the constructor, so every preview line formats the same instant on every
	 * validation.
	 */
	private Date date;
	/**
	 * Reused for every line by swapping its pattern with applyPattern, which throws
	 * IllegalArgumentException for a bad pattern.
	 */
	private SimpleDateFormat parser;
	
	protected EditDateFormatsDialog(Shell parentShell, List<String> dateFormats) {
		super(parentShell);
		this.dateFormats = dateFormats;
		date = new Date();
		parser = new SimpleDateFormat("");
	}
	
	/**
	 * Opens the dialog modally and waits for it to close. After OK it returns the same list
	 * instance, refilled; after any other close it returns null.
	 */
	public static List<String> editDateFormats(Shell parentShell, List<String> dateFormats) {
		EditDateFormatsDialog dialog = new EditDateFormatsDialog(parentShell, dateFormats);
		
		dialog.open();
		return dialog.getDateFormats();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		KeyStroke assistKey = KeyStroke.getInstance(SWT.CTRL, ' ');
		
		LabelBuilder.newLabel(composite, "Enter a date format on each line");
				
		SashForm sashForm = new SashForm(composite, SWT.HORIZONTAL);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(sashForm);
		
		textViewer = new TextViewer(sashForm, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		textViewer.getTextWidget().setFont(JFaceResources.getTextFont());
		// Lines are joined with \n, so an empty list gives a document holding a single empty line.
		textViewer.setDocument(new Document(dateFormats.stream().collect(Collectors.joining("\n"))));
		// Validation runs once typing has paused for 300 ms, not on every keystroke.
		WidgetProperties.text(SWT.Modify).observeDelayed(300, textViewer.getTextWidget()).addChangeListener(e -> validateFormats());
		textViewer.getTextWidget().addKeyListener(KeyListener.keyPressedAdapter(e -> {
			// MOD1 is Ctrl, or Command on macOS. Validation runs first because the delayed check
			// may lag behind the last edit, so OK is pressed only for freshly validated text.
			if (e.keyCode == SWT.CR && (e.stateMask & SWT.MOD1) != 0) {
				validateFormats();
				if (getButton(IDialogConstants.OK_ID).isEnabled()) {
					okPressed();
				}
			}
		}));
		textViewer.getTextWidget().setFocus();
		
		// Ctrl+Space opens proposals drawn from the default format list. The custom content
		// adapter works on the StyledText widget and makes an accepted proposal replace the
		// caret's whole line.
		new ContentProposalAdapter(textViewer.getTextWidget(), new DateFormatsContentAdapter(), 
				new SimpleContentProposalProvider(GloopDateObservable.DEFAULT_FORMATS.toArray(new String[0])), assistKey, null);

		previewer = new Text(sashForm, SWT.BORDER | SWT.SINGLE);
		previewer.setFont(JFaceResources.getTextFont());
		previewer.setEditable(false);
		
		// The editor takes 60% of the width and the preview 40%.
		sashForm.setWeights(new int[] {60, 40});
		
		invalidLbl = new CLabel(composite, SWT.NONE);
		// Excluded from layout while hidden, so it takes no space; validateFormats flips this flag
		// together with the label's visibility.
		GridDataFactory.fillDefaults().exclude(true).applyTo(invalidLbl);
		invalidLbl.setImage(CoderUIPlugin.getImage(Images.WARNING));
		invalidLbl.setText("Invalid date format(s)");
		invalidLbl.setVisible(false);
		
		return composite;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, DialogUtil.getOkMod1ReturnButtonLabel(), true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		
		// Initial validation has to wait until now because it enables or disables the OK button,
		// which does not exist yet while the dialog area is built.
		validateFormats();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		
		newShell.setText("Date Formats");
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#getDialogBoundsSettings()
	 */
	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		// Bounds live in the plugin's dialog settings. The first time, the section is created and
		// seeded with a width of 400 and a height of 300.
		IDialogSettings settings = GloopUIPlugin.getInstance().getDialogSettings().getSection(ID_EDIT_DATE_FORMAT_DIALOG);
		
		if (settings == null) {
			settings = GloopUIPlugin.getInstance().getDialogSettings().addNewSection(ID_EDIT_DATE_FORMAT_DIALOG);
			settings.put("DIALOG_WIDTH", 400);
			settings.put("DIALOG_HEIGHT", 300);
		}
		
		return settings;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#isResizable()
	 */
	@Override
	protected boolean isResizable() {
		return true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#close()
	 */
	@Override
	public boolean close() {
		// For OK, the lines are written back into the caller's list in place. Splitting accepts
		// both \n and \r\n, blank lines are dropped, and repeats keep their first position. For
		// example, yyyy, an empty line, HH:mm, yyyy becomes [yyyy, HH:mm].
		if (getReturnCode() == OK) {
			dateFormats.clear();
			dateFormats.addAll(Stream.of(textViewer.getDocument().get().split("\\r?\\n"))
					.filter(s -> !StringUtils.isBlank(s))
					.distinct()
					.collect(Collectors.toList()));
		} else {
			// Any other return code discards the edits, and getDateFormats then returns null.
			dateFormats = null;
		}
		
		return super.close();
	}
	
	public List<String> getDateFormats() {
		return dateFormats;
	}
	
	/**
	 * Rebuilds the preview and all error underlines from scratch on each call. A line that
	 * applyPattern rejects gets a red squiggle over its text and an <invalid> preview entry. One
	 * rejected line is enough to disable OK; with none, OK is enabled.
	 */
	private void validateFormats() {
		List<StyleRange> styles = new ArrayList<>();
		previewer.setText("");
		
		IDocument doc = textViewer.getDocument();
		// An empty document still reports one line, and the empty pattern formats to an empty
		// preview entry.
		int lineCount = doc.getNumberOfLines();
		for (int line=0; line<lineCount; line++) {
			try {
				int offset = doc.getLineOffset(line);
				// The line length includes its delimiter, so the trailing \n is removed before the
				// text serves as the pattern and as the underline length.
				String format = doc.get(offset, doc.getLineLength(line));
				format = format.replace("\n", "");
				
				try {
					parser.applyPattern(format);
					String formatted = parser.format(date);
					previewer.setText(previewer.getText() + formatted + "\n");
				} catch (IllegalArgumentException e) {
					StyleRange style = new StyleRange();
					style.underline = true;
					style.underlineColor = Display.getDefault().getSystemColor(SWT.COLOR_RED);
					style.underlineStyle = SWT.UNDERLINE_SQUIGGLE;
					style.start = offset;
					style.length = format.length();
					styles.add(style);
					previewer.setText(previewer.getText() + "<invalid>\n");
				}
			} catch (BadLocationException e) {
			}
		}
		
		// Passing the whole array replaces all earlier ranges, so a corrected line loses its
		// squiggle.
		textViewer.getTextWidget().setStyleRanges(styles.toArray(new StyleRange[0]));
		if (!styles.isEmpty()) {
			((GridData)invalidLbl.getLayoutData()).exclude = false;
			invalidLbl.setVisible(true);
			enableOKButton(false);
		} else {
			invalidLbl.setVisible(false);
			((GridData)invalidLbl.getLayoutData()).exclude = true;
			enableOKButton(true);
		}
		// A relayout is needed for the changed exclude flag to add or reclaim the label's space.
		invalidLbl.getParent().layout();
	}
	
	private void enableOKButton(boolean enabled) {
		getButton(IDialogConstants.OK_ID).setEnabled(enabled);
	}
	
	
	/**
	 * Connects the proposal adapter to the editor widget. Every method casts the control to
	 * StyledText, so this adapter fits only that widget.
	 */
	private class DateFormatsContentAdapter implements IControlContentAdapter, IControlContentAdapter2 {

		@Override
		public Point getSelection(Control control) {
			StyledText text = (StyledText)control;
			return text.getSelection();
		}

		@Override
		public void setSelection(Control control, Point range) {
			StyledText text = (StyledText)control;
			text.setSelection(range);
		}

		@Override
		public void setControlContents(Control control, String contents, int cursorPosition) {
			StyledText text = (StyledText)control;
			text.setText(contents);
			// Selects the one character starting at cursorPosition rather than placing a bare
			// caret.
			text.setSelection(cursorPosition, cursorPosition + 1);
		}

		@Override
		public void insertControlContents(Control control, String contents, int cursorPosition) {
			StyledText text = (StyledText)control;
			// Replaces the caret's line, without its delimiter, with the proposal and puts the
			// caret right after it; the passed cursorPosition is overwritten. For example, a line
			// starting at offset 10 and the proposal yyyy-MM-dd fill offsets 10 to 20 and leave
			// the caret at 20.
			int line = text.getLineAtOffset(text.getCaretOffset());
			int offset = text.getOffsetAtLine(line);
			
			text.replaceTextRange(offset, text.getLine(line).length(), contents);
			cursorPosition = offset + contents.length();
			text.setSelection(cursorPosition, cursorPosition);
		}

		@Override
		public String getControlContents(Control control) {
			StyledText text = (StyledText)control;
			return text.getText();
		}

		@Override
		public int getCursorPosition(Control control) {
			StyledText text = (StyledText)control;
			return text.getCaretOffset();
		}

		@Override
		public Rectangle getInsertionBounds(Control control) {
			StyledText text = (StyledText)control;
			// Returns a box one pixel wide and one line tall, at the client area's left edge on
			// the caret's line, which positions the proposal popup.
			return new Rectangle(text.getClientArea().x, text.getLocationAtOffset(text.getCaretOffset()).y, 1, text.getLineHeight());
		}

		@Override
		public void setCursorPosition(Control control, int index) {
			StyledText text = (StyledText)control;
			text.setSelection(index, index);
		}
		
	}
}
