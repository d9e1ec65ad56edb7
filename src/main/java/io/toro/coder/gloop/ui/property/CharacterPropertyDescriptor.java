/*
 * Describes a single-character property edited with a CharCellEditor bounded by the min and max
 * characters; a read-only descriptor produces no editor.
 */
package io.toro.coder.gloop.ui.property;

import io.toro.coder.gloop.ui.property.celleditor.CharCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class CharacterPropertyDescriptor extends CoderPropertyDescriptor {

    private Character min;
    private Character max;

    public CharacterPropertyDescriptor(Object id, String title, Character min, Character max) {
        super(id, title);
        this.min = min;
        this.max = max;
    }

    @Override
    public CellEditor createPropertyEditor(Composite parent) {
        if (readOnly) {
            return null;
        }
        CharCellEditor cellEditor = new CharCellEditor(parent);
        // The bounds are read when the editor is created, so setMin or setMax affect only editors
        // created afterwards; null bounds are passed through unchanged.
        cellEditor.setCharBounds(min, max);
        return cellEditor;
    }

    public void setMin(Character min) {
        this.min = min;
    }

    public void setMax(Character max) {
        this.max = max;
    }

}
