/*
 * Edits a string as text and validates its length with ValidationUtil.validateString against
 * bounds that default to 0 and Integer.MAX_VALUE.
 */
package io.toro.coder.gloop.ui.property.celleditor;

import io.toro.coder.ui.util.ValidationUtil;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

public class StringCellEditor extends TextCellEditor {

    private Integer minLength = 0;
    private Integer maxLength = Integer.MAX_VALUE;

    public StringCellEditor(Composite parent) {
        super(parent);
        setValidator(this::validateValue);
    }

    public void setLengthBounds(Integer min, Integer max) {
        // Replaces both default bounds; the values go to validateString unchanged.
        this.minLength = min;
        this.maxLength = max;
    }

    @Override
    protected void doSetValue(Object value) {
        // Null shows as empty text, and any other value is passed on as it is.
        super.doSetValue(value == null ? "" : value);
    }

    protected String validateValue(Object value) {
        // Null, or any value that is not a String, counts as valid.
        if(value != null && String.class.isInstance(value)) {
            String val = (String)value;
            return ValidationUtil.validateString(val, minLength, maxLength);
        }
        return null;
    }

}
