/*
 * Describes a property edited through a combo box cell editor whose entries come from a list of
 * values. A label provider renders the entries; if none is set, a plain LabelProvider is used,
 * which shows each value's toString.
 */
package io.toro.coder.gloop.ui.property;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ComboBoxViewerPropertyDescriptor<T> extends CoderPropertyDescriptor {

    private List<T> values;

    private int style;

    private LabelProvider comboLabelProvider;
    
    public ComboBoxViewerPropertyDescriptor(Object id, String title, List<T> values, boolean allowOtherValues) {
        super(id, title);
        this.values = values;
        // When allowOtherValues is true, the combo stays editable so text can be typed; when
        // false, it is READ_ONLY and only listed values can be picked.
        this.style = allowOtherValues?SWT.NONE:SWT.READ_ONLY;
    }

    public ComboBoxViewerPropertyDescriptor(Object id, String title, boolean allowOtherValues) {
        // Starts with no entries; setValues must supply them before an editor is created.
        this(id, title, Collections.emptyList(), allowOtherValues);
    }
    
    @Override
    public CellEditor createPropertyEditor(Composite parent) {
        if (readOnly) {
            return null;
        }
        ComboBoxViewerCellEditor cellEditor = new ComboBoxViewerCellEditor(parent, style);
        cellEditor.setContentProvider(ArrayContentProvider.getInstance());
        // The default provider is created once and then kept, while setComboLabelProvider still
        // replaces it for editors created later.
        if(comboLabelProvider==null) {
            comboLabelProvider = new LabelProvider();
        }
        cellEditor.setLabelProvider(comboLabelProvider);
        // Values passed to setValues after this point apply only to editors created later.
        cellEditor.setInput(values);
        return cellEditor;
    }

    public void setComboLabelProvider(LabelProvider comboLabelProvider) {
        this.comboLabelProvider = comboLabelProvider;
    }
    
    public void setValues(List<T> values) {
        this.values = values;
    }

}
