/*
 * Descriptor whose value is edited in a dialog-based text area cell editor titled with the display
 * name. Read-only descriptors return null, and a validator is attached only when one is set.
 */
package io.toro.coder.gloop.ui.property;

import io.toro.coder.ui.control.celleditor.TextAreaDialogCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class TextAreaPropertyDescriptor extends CoderPropertyDescriptor
{

	public TextAreaPropertyDescriptor(Object id, String displayName)
	{
		super(id, displayName);
	}

	@Override
	public CellEditor createPropertyEditor(Composite parent)
	{
		if (readOnly) return null;
		TextAreaDialogCellEditor cellEditor = new TextAreaDialogCellEditor(parent, getDisplayName());
		if (getValidator() != null)
		{
			cellEditor.setValidator(getValidator());
		}
		return cellEditor;
	}
	
	
}
