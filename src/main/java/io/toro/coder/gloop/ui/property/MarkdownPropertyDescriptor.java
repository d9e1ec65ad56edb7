/*
 * Descriptor whose value is edited in a Markdown cell editor titled with the display name.
 * Read-only descriptors return null, which PropertyTable treats as not editable.
 */
package io.toro.coder.gloop.ui.property;

import io.toro.coder.ui.markdown.MarkdownCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class MarkdownPropertyDescriptor extends CoderPropertyDescriptor
{

	public MarkdownPropertyDescriptor(Object id, String displayName)
	{
		super(id, displayName);
	}

	@Override
	public CellEditor createPropertyEditor(Composite parent)
	{
	    if (readOnly) return null;
	    MarkdownCellEditor cellEditor = new MarkdownCellEditor(parent, getDisplayName());
	    // The validator is attached only when one is set.
	    if (getValidator() != null)
	    {
	    	cellEditor.setValidator(getValidator());
	    }
	    return cellEditor;
	}
	
}
