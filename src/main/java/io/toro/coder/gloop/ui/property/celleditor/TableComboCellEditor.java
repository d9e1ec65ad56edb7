/*
 * Edits a choice through a Nebula TableComboViewer. Its rows come from the content and label
 * providers and from the input set through setInput. The chosen element is cached in the selection
 * field, both by the widget's selection listener and by doSetValue, and doGetValue returns that
 * element, or the combo's text when nothing is selected. Default selection, Tab and an override of
 * focusLost run applyEditorValueAndDeactivate, which rereads the viewer selection, validates,
 * applies and deactivates. Escape cancels the edit.
 */
package io.toro.coder.gloop.ui.property.celleditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.jface.tablecomboviewer.TableComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class TableComboCellEditor extends CellEditor {

    private TableComboViewer tableComboViewer;
    private Object input;
    private IContentProvider contentProvider;
    private ILabelProvider labelProvider;
    private IStructuredSelection selection;

    public TableComboCellEditor(Composite parent, int style) {
        // Leaves the providers unset; they can be set later through getViewer.
        this(parent, style, null, null);
    }
    
    public TableComboCellEditor(Composite parent, int style, IContentProvider contentProvider, ILabelProvider labelProvider) {
        // The style and providers are stored before create, because createControl reads getStyle()
        // and installs the providers. Calling create here, rather than super(parent), lets those
        // fields be set first.
        setStyle(style);
        this.contentProvider = contentProvider;
        this.labelProvider = labelProvider;
        create(parent);
    }
    
    public void setViewerFilters(ViewerFilter... filters) {
        // Works because the viewer already exists after the constructor.
        this.tableComboViewer.setFilters(filters);
    }
    
    public void setInput(Object input) {
        this.input = input;
        // Loading new input also marks the value as valid.
        populateData();
    }
    
    public void select(Object value) {
        // A null value is ignored, and the current selection stays.
        if(value != null) {
            this.tableComboViewer.setSelection(new StructuredSelection(value));
        }
    }
    
    public TableComboViewer getViewer() {
        return tableComboViewer;
    }
    
    @Override
    protected Control createControl(Composite parent) {
        this.tableComboViewer = new TableComboViewer(parent, getStyle());
        if(contentProvider != null) {
            tableComboViewer.setContentProvider(contentProvider);
        }
        if(labelProvider != null) {
            tableComboViewer.setLabelProvider(labelProvider);
        }
        tableComboViewer.getTableCombo().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Key presses go to the keyReleaseOccured override below.
                TableComboCellEditor.this.keyReleaseOccured(e);
            }
        });
        tableComboViewer.getTableCombo().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Caches the user's pick for doGetValue.
                TableComboCellEditor.this.selection = TableComboCellEditor.this.tableComboViewer.getStructuredSelection();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                TableComboCellEditor.this.applyEditorValueAndDeactivate();
            }
        });
        tableComboViewer.getTableCombo().addTraverseListener(e -> {
            if (e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN) {
                // Setting doit to false keeps Escape and Return from moving focus away, so the key
                // and selection handlers receive them.
                e.doit = false;
            }
        });
        tableComboViewer.getTableCombo().addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Calls the CellEditor version of focusLost rather than the override below, so
                // widget focus loss does not reread the viewer selection.
                TableComboCellEditor.super.focusLost();
            }
        });
        return tableComboViewer.getControl();
    }

    @Override
    protected Object doGetValue() {
        // If the value was set to element X, this returns X; with an empty selection it returns
        // the typed text, which may be "".
        if(selection != null && !selection.isEmpty()) {
            return selection.getFirstElement();
        }
        return tableComboViewer.getTableCombo().getText();
    }

    @Override
    protected void doSetFocus() {
        tableComboViewer.getTableCombo().setFocus();
    }

    @Override
    protected void doSetValue(Object value) {
        if(value != null) {
            // Only caches the value; unlike the null case, the viewer's displayed selection is not
            // changed here.
            this.selection = new StructuredSelection(value);
        } else {
            this.selection = StructuredSelection.EMPTY;
            tableComboViewer.setSelection(StructuredSelection.EMPTY);
        }
    }
    
    @Override
    protected void focusLost() {
        // Acts only while the editor is active, so a second focus loss after deactivation does
        // nothing.
        if (isActivated()) {
            applyEditorValueAndDeactivate();
        }
    }
    
    @Override
    protected void keyReleaseOccured(KeyEvent keyEvent) {
        // Compares the typed character: Escape cancels, Tab applies and deactivates, and other
        // keys are ignored because no superclass handling is called.
        if ((int)keyEvent.character == SWT.ESC) {
            fireCancelEditor();
        } else if((int)keyEvent.character == SWT.TAB) {
            applyEditorValueAndDeactivate();
        }
    }

    /**
     * Applies the currently selected value and deactivates the cell editor
     */
    private void applyEditorValueAndDeactivate() {
        // Rereads the viewer, so the latest pick replaces any value cached earlier.
        this.selection = this.tableComboViewer.getStructuredSelection();
        Object newValue = doGetValue();
        markDirty();
        // isCorrect runs the validator, and setValueValid records the result. The apply is then
        // fired whether the value is valid or not.
        boolean isValid = isCorrect(newValue);
        setValueValid(isValid);
        fireApplyEditorValue();
        deactivate();
    }
    
    private void populateData() {
        this.tableComboViewer.setInput(input);
        // Loading input resets the value to valid.
        setValueValid(true);
    }

}
