/*
 * Descriptor for string properties that builds a StringCellEditor with optional length bounds and
 * validator. Read-only descriptors return null, which means no editor.
 */
package io.toro.coder.gloop.ui.property;

import io.toro.coder.gloop.ui.property.celleditor.StringCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * A property descriptor for string properties. Configures a StringCellEditor with
 * the min and max length.
 *
 */
public class StringPropertyDescriptor extends CoderPropertyDescriptor
{
	private Integer minLength;
	/**
	 * Either bound may be null; the two-argument constructor leaves both null.
	 */
	private Integer maxLength;
	
	public StringPropertyDescriptor(Object id, String displayName, Integer minLength, Integer maxLength)
	{
		super(id, displayName);
		this.minLength = minLength;
		this.maxLength = maxLength;
	}
	
	public StringPropertyDescriptor(Object id, String displayName)
	{
		this(id, displayName, null, null);
	}
	
	@Override
	public CellEditor createPropertyEditor(Composite parent)
	{
		if (readOnly) return null;
		StringCellEditor cellEditor =  new StringCellEditor(parent);
		if (getValidator() != null)
		{
			cellEditor.setValidator(getValidator());
		}
		// Bounds are passed on as given, null included, and the meaning of null depends on
		// StringCellEditor.
		cellEditor.setLengthBounds(minLength, maxLength);
		return cellEditor;
	}
	
}
