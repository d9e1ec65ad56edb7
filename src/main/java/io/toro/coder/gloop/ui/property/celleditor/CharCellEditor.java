/*
 * Edits a single character as text. A value is shown as a one-character string and read back as
 * its first character, or as null when the text is empty. The validator accepts empty text while
 * nulls are allowed and otherwise hands the text to ValidationUtil.validateChar with the
 * configured bounds.
 */
package io.toro.coder.gloop.ui.property.celleditor;

import io.toro.coder.ui.util.ValidationUtil;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

public class CharCellEditor extends TextCellEditor {

    /**
     * The default bounds span the whole char range, and allowNull starts as true.
     */
    private Character min = (Character)Character.MIN_VALUE;
    private Character max = (Character)Character.MAX_VALUE;
    private boolean allowNull = true;

    public CharCellEditor(Composite parent) {
        super(parent);
        setValidator(this::validateValue);
    }

    public void setCharBounds(Character min, Character max) {
        this.min = min;
        this.max = max;
    }

    @Override
    protected void doSetValue(Object value) {
        String val = "";
        // Any value that is not a Character, null included, shows as empty text.
        if(value != null && (value instanceof Character)) {
            Character c = (Character)value;
            val = c.toString();
        }
        super.doSetValue(val);
    }

    @Override
    protected Object doGetValue() {
        String val = (String)super.doGetValue();
        if(val.isEmpty()) {
            return null;
        }
        // Only the first character is returned, so the text "ab" reads back as 'a'.
        return val.charAt(0);
    }

    protected String validateValue(Object value) {
        if(value != null && (String.class.isInstance(value))) {
            String val = (String)value;
            // When allowNull is false, empty text is not accepted here and goes on to
            // validateChar.
            if(val.isEmpty() && allowNull) {
                return null;
            }
            return ValidationUtil.validateChar(val, min, max);
        }
        return null;
    }

    public void setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }

}
