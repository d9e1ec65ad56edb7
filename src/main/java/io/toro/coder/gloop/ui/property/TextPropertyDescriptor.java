package io.toro.coder.gloop.ui.property;

import io.toro.coder.gloop.ui.property.celleditor.StringCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * A property descriptor for free text properties, edited with a {@link StringCellEditor} checked by the
 * descriptor's validator.
 */
public class TextPropertyDescriptor extends CoderPropertyDescriptor
{
	public TextPropertyDescriptor(Object id, String displayName)
	{
		super(id, displayName);
	}

	@Override
	public CellEditor createPropertyEditor(Composite parent)
	{
		// Read-only properties get no cell editor, so the property view shows them without
		// editing.
		if (readOnly) return null;
		StringCellEditor cellEditor = new StringCellEditor(parent);
		// Keeps the editor's own validator when the descriptor has none.
		if (getValidator() != null)
		{
			cellEditor.setValidator(getValidator());
		}
		return cellEditor;
	}
}
