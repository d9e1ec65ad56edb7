/*
 * Edits a number as single-line text. Its Number type, bounds and null allowance are set through
 * setters and read each time validation or conversion runs. ValidationUtil both checks the typed
 * text, through validateNumber, and converts it back to the configured type, through toNumber.
 */
package io.toro.coder.gloop.ui.property.celleditor;

import io.toro.coder.ui.util.ValidationUtil;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class NumberCellEditor extends TextCellEditor {

    private Class<? extends Number> type;
    /**
     * Starts as false, so validateNumber receives allowNull false until setAllowNull is called.
     */
    private boolean allowNull;
    private Number min;
    private Number max;

    public NumberCellEditor(Composite parent) {
        super(parent, SWT.SINGLE);
        setValidator(this::validateValue);
    }

    public void setNumberType(Class<? extends Number> type) {
        this.type = type;
    }

    public void setBounds(Number min, Number max) {
        this.min = min;
        this.max = max;
    }

    public void setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }

    @Override
    protected void doSetValue(Object value) {
        // Null shows as empty text, and other values use String.valueOf, so 42L shows as "42".
        super.doSetValue(value == null ? "" : String.valueOf(value));
    }

    @Override
    protected Object doGetValue() {
        String val = (String)super.doGetValue();
        return ValidationUtil.toNumber(type, val);
    }

    protected String validateValue(Object value) {
        if(value != null && (String.class.isInstance(value))) {
            String val = (String)value;
            // Text that is not a String, or is null, is treated as valid.
            return ValidationUtil.validateNumber(val, type, min, max, allowNull);
        }
        return null;
    }

}
