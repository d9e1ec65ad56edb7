/*
 * Gives a boolean cell editor for a property unless the descriptor is read-only, and passes on the
 * descriptor's validator when one is set.
 */
package io.toro.coder.gloop.ui.property;

import io.toro.coder.gloop.ui.property.celleditor.BooleanCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * A property descriptor for boolean properties, edited with a true / false {@link BooleanCellEditor}.
 */
public class BooleanPropertyDescriptor extends CoderPropertyDescriptor
{
	public BooleanPropertyDescriptor(Object id, String displayName)
	{
		super(id, displayName);
	}

	@Override
	public CellEditor createPropertyEditor(Composite parent)
	{
		// A null editor leaves the property not editable in the property sheet.
		if (readOnly) return null;
		BooleanCellEditor cellEditor = new BooleanCellEditor(parent);
		if (getValidator() != null)
		{
			cellEditor.setValidator(getValidator());
		}
		return cellEditor;
	}
}
