/*
 * Describes a property whose cell editor comes from a factory supplied by the caller and applied
 * to the parent composite; a read-only descriptor produces no editor and never calls the factory.
 */
package io.toro.coder.gloop.ui.property;

import java.util.function.Function;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class DefaultPropertyDescriptor extends CoderPropertyDescriptor {

    private Function<Composite, CellEditor> cellEditorFactory;

    public DefaultPropertyDescriptor(Object id, String title, Function<Composite, CellEditor> cellEditorFactory) {
        super(id, title);
        this.cellEditorFactory = cellEditorFactory;
    }

    @Override
    public CellEditor createPropertyEditor(Composite parent) {
        if (readOnly) {
            return null;
        }
        // The factory runs on every call, so each request returns whatever the factory builds for
        // this parent.
        return cellEditorFactory.apply(parent);
    }

}
