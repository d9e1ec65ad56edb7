/*
 * Edits a single-line string inside a JFace SourceViewer, so a SourceViewerConfiguration can be
 * applied to the text. Key presses, mouse-up and focus update three cached flags for selection,
 * delete and select-all. Each flag fires an enablement change only when its value flips, which
 * keeps the global copy, cut, delete and select-all actions in sync. Each text change reruns
 * validation through editOccured, default selection applies the value and deactivates the editor,
 * and focus loss goes to CellEditor.focusLost.
 */
package io.toro.coder.gloop.ui.property.celleditor;

import java.text.MessageFormat;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SourceViewerCellEditor extends CellEditor {

    /**
     * These are the last known states that the check methods compare against, so a notification
     * fires only on a change.
     */
    private boolean isSelection = false;
    private boolean isDeleteable = false;
    private boolean isSelectable = false;
    private SourceViewer sourceViewer;
    private SourceViewerConfiguration configuration;
    /**
     * Created lazily by getModifyListener; after that the same instance is reused.
     */
    private ModifyListener modifyListener;

    public SourceViewerCellEditor(Composite parent) {
        this(parent, null);
    }

    public SourceViewerCellEditor(Composite parent, SourceViewerConfiguration configuration) {
        super(parent);
        this.configuration = configuration;
    }

    public void setConfiguration(SourceViewerConfiguration configuration) {
        if(this.configuration != null) {
            // Refuses to run when a configuration is already stored; otherwise it configures the
            // viewer built in createControl, which must already exist.
            throw new IllegalStateException("Configuration already set");
        }
        sourceViewer.configure(configuration);
    }

    public SourceViewer getSourceViewer() {
        return sourceViewer;
    }

    @Override
    protected Control createControl(Composite parent) {
        // SWT.SINGLE keeps the text to one line, and null means the viewer has no vertical ruler.
        sourceViewer = new SourceViewer(parent, null, SWT.SINGLE);
        // A fresh empty Document means getDocument is non-null for the get, set and edit handlers.
        sourceViewer.setDocument(new Document());
        GridDataFactory.fillDefaults().grab(true, false).applyTo(sourceViewer.getTextWidget());
        if(configuration != null) {
            sourceViewer.configure(configuration);
        }

        StyledText text = sourceViewer.getTextWidget();
        text.addSelectionListener(SelectionListener.widgetDefaultSelectedAdapter(this::handleDefaultSelection));
        text.addKeyListener(KeyListener.keyPressedAdapter(e -> {
            // Hands the key to CellEditor first, for example so Escape can cancel the edit.
            keyReleaseOccured(e);

            // Handling the key may have cancelled the editor and disposed its control, so stop
            // before the widget is touched again.
            if (getControl() == null || getControl().isDisposed()) {
                return;
            }

            checkSelection();
            checkDeleteable();
            checkSelectable();
        }));
        text.addTraverseListener(e -> {
            // Setting doit to false stops Escape and Return from moving focus away, which leaves
            // them to the key and default-selection handlers.
            if (e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN) {
                e.doit = false;
            }
        });
        text.addMouseListener(MouseListener.mouseUpAdapter(e -> {
            checkSelection();
            checkDeleteable();
            checkSelectable();
        }));
        text.addFocusListener(FocusListener.focusLostAdapter(e -> focusLost()));
        // getModifyListener supplies the listener, so the same instance is added each time.
        text.addModifyListener(getModifyListener());

        return sourceViewer.getControl();
    }

    @Override
    protected Object doGetValue() {
        return sourceViewer.getDocument().get();
    }

    @Override
    protected void doSetFocus() {
        if (sourceViewer != null) {
            StyledText text = sourceViewer.getTextWidget();
            text.setFocus();
            // Puts the caret at the end with nothing selected, so 5 characters give the selection
            // (5,5).
            text.setSelection(text.getCharCount(), text.getCharCount());

            // refresh status of text-related actions in global menu
            checkSelection();
            checkDeleteable();
            checkSelectable();
        }
    }

    @Override
    protected void doSetValue(Object value) {
        String text = "";
        // Null, or any value that is not a String, clears the document.
        if(value != null && (value instanceof String)) {
            text = (String)value;
        }
        sourceViewer.getDocument().set(text);
    }

    /**
     * Runs on the text widget's default selection, applying the value and then deactivating the
     * editor.
     */
    protected void handleDefaultSelection(SelectionEvent event) {
        fireApplyEditorValue();
        deactivate();
    }

    protected void editOccured(ModifyEvent e) {
        String value = sourceViewer.getDocument().get();
        // Keeps null out of the validation and message formatting below.
        if (value == null) {
			value = "";//$NON-NLS-1$
		}
        Object typedValue = value;
        // The old validity is taken before the check, so valueChanged can report the change from
        // the old state to the new one.
        boolean oldValidState = isValueValid();
        boolean newValidState = isCorrect(typedValue);
        // MessageFormat replaces {0} with the typed text, so the message "Invalid: {0}" with the
        // text "x" becomes "Invalid: x".
        if (!newValidState) {
			// try to insert the current value into the error message.
			setErrorMessage(MessageFormat.format(getErrorMessage(),
					new Object[] { value }));
		}
        valueChanged(oldValidState, newValidState);
    }

    /**
     * Checks to see if the "deletable" state (can delete/ nothing to delete)
     * has changed and if so fire an enablement changed notification.
     */
    private void checkDeleteable() {
        boolean oldIsDeleteable = isDeleteable;
        isDeleteable = isDeleteEnabled();
        if (oldIsDeleteable != isDeleteable) {
            fireEnablementChanged(DELETE);
        }
    }

    /**
     * Checks to see if the "selectable" state (can select)
     * has changed and if so fire an enablement changed notification.
     */
    private void checkSelectable() {
        boolean oldIsSelectable = isSelectable;
        isSelectable = isSelectAllEnabled();
        if (oldIsSelectable != isSelectable) {
            fireEnablementChanged(SELECT_ALL);
        }
    }

    /**
     * Checks to see if the selection state (selection / no selection)
     * has changed and if so fire an enablement changed notification.
     */
    private void checkSelection() {
        boolean oldIsSelection = isSelection;
        // Copy and cut both depend on there being a selection, so a change here fires both.
        isSelection = sourceViewer.getTextWidget().getSelectionCount() > 0;
        if (oldIsSelection != isSelection) {
            fireEnablementChanged(COPY);
            fireEnablementChanged(CUT);
        }
    }

    private ModifyListener getModifyListener() {
        if (modifyListener == null) {
            // Built once, so any later call returns the same listener instance.
            modifyListener = this::editOccured;
        }
        return modifyListener;
    }

}
