/*
 * Shows an error image on the editor's control while the editor reports an invalid value. The
 * image is hidden again once the value becomes valid, is applied or is cancelled, and its
 * description text carries the editor's current error message.
 */
package io.toro.coder.gloop.ui.property.celleditor;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;

public class CellEditorListener implements ICellEditorListener {

    private CellEditor editor;
    private ControlDecoration deco;

    public CellEditorListener(CellEditor editor, int position) {
        this.editor = editor;
        // The editor's control must already exist when this runs, so the editor has to be created
        // before the listener.
        this.deco = new ControlDecoration(editor.getControl(), position);
        // The decoration starts hidden, so only an invalid edit shows it.
        deco.hide();
        deco.setImage(CoderUIPlugin.getImage(Images.ERROR_OVERLAY));
    }

    public CellEditorListener(CellEditor editor) {
        // Uses a fixed default position value for the decoration.
        this(editor, 16793600);
    }

    @Override
    public void applyEditorValue() {
        deco.hide();
    }

    @Override
    public void cancelEditor() {
        deco.hide();
    }

    @Override
    public void editorValueChanged(boolean oldValidState, boolean newValidState) {
        if(newValidState) {
            deco.setDescriptionText(null);
            deco.hide();
        } else {
            // The message is read at the moment of the change, so it reflects the validator's
            // latest result.
            deco.setDescriptionText(editor.getErrorMessage());
            deco.show();
        }
    }

}
