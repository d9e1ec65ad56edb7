/*
 * Edits a boolean through an SWT check button and applies the value as soon as it changes.
 * activate(event) stores the event that opened the editor. When focus then arrives, doSetFocus
 * checks whether a mouse click from that event landed on the square box area, and if it did it
 * toggles the box, so a single click both opens the editor and flips the value.
 */
package io.toro.coder.gloop.ui.property.celleditor;

import io.toro.coder.ui.util.ISelectionListener;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CheckboxCellEditor extends CellEditor {

    private Button checkbox;
    private ColumnViewerEditorActivationEvent lastActivationEvent;
    private ISelectionListener selectionListener;

    public CheckboxCellEditor(Composite parent) {
        super(parent);
    }

    @Override
    protected Control createControl(Composite parent) {
        this.checkbox = new Button(parent, SWT.CHECK);
        // Each toggle by the user applies the value at once.
        this.selectionListener = e -> this.fireApplyEditorValue();
        this.checkbox.addSelectionListener(this.selectionListener);
        return this.checkbox;
    }

    @Override
    protected Object doGetValue() {
        return this.checkbox.getSelection();
    }

    @Override
    protected void doSetValue(Object value) {
        // Values that are not Boolean, null included, leave the box as it is.
        if(value instanceof Boolean) {
            this.checkbox.setSelection((Boolean)value);
        }
    }

    @Override
    protected void doSetFocus() {
        this.checkbox.setFocus();
        if(this.lastActivationEvent.sourceEvent instanceof MouseEvent) {
            MouseEvent mouseEvent = (MouseEvent)this.lastActivationEvent.sourceEvent;
            Point point = new Point(mouseEvent.x, mouseEvent.y);
            Rectangle bounds = checkbox.getBounds();
            // Limits the hit area to a square at the left edge of the button's bounds, so bounds
            // of 100x18 become 18x18, and a click elsewhere in the cell does not toggle.
            bounds.width = bounds.height;
            if(bounds.contains(point)) {
                this.activate();
            }
        }
    }
    
    @Override
    public void activate() {
        // setSelection does not fire SWT selection events, so the apply is queued explicitly;
        // asyncExec runs it after the current event handling finishes.
        this.checkbox.setSelection(!this.checkbox.getSelection());
        this.checkbox.getDisplay().asyncExec(() -> CheckboxCellEditor.this.fireApplyEditorValue());
    }

    @Override
    public void activate(ColumnViewerEditorActivationEvent activationEvent) {
        // Only stores the event for doSetFocus and does not call the superclass method.
        this.lastActivationEvent = activationEvent;
    }

}
