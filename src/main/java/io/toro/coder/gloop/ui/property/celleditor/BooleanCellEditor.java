/*
 * Shows a boolean as a read-only combo with two entries, "true" at index 0 and "false" at index 1,
 * and converts between booleans and those indices when values go in and out.
 */
package io.toro.coder.gloop.ui.property.celleditor;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class BooleanCellEditor extends ComboBoxCellEditor {

    public BooleanCellEditor(Composite parent) {
        // The order of these items sets the index mapping that doSetValue and doGetValue rely on.
        super(parent, new String[] {"true", "false"});
    }

    @Override
    protected Control createControl(Composite parent) {
        CCombo combo = (CCombo)super.createControl(parent);
        combo.setEditable(false);
        return combo;
    }

    @Override
    protected void doSetValue(Object value) {
        if(value instanceof String) {
            Boolean bool = Boolean.valueOf((String)value);
            // Boolean.valueOf ignores case, so "TRUE" gives index 0, while any other text, such as
            // "yes", gives index 1.
            value = bool ? 0 : 1;
        } else if(value instanceof Boolean) {
            value = (Boolean)value ? 0 : 1;
        } else if(value == null) {
            // A null value shows as "false".
            value = 1;
        }
        super.doSetValue(value);
    }

    @Override
    protected Object doGetValue() {
        // Only index 0 reads back as true.
        return (int)super.doGetValue() == 0;
    }

}
