/*
 * Descriptor for numeric properties that builds a NumberCellEditor set up with the stored type,
 * bounds and null allowance.
 */
package io.toro.coder.gloop.ui.property;

import io.toro.coder.gloop.ui.property.celleditor.NumberCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * A property descriptor for number properties. Configures a NumberCellEditor with the
 * type and range.
 *
 */
public class NumberPropertyDescriptor extends CoderPropertyDescriptor
{
	private Number min;
	private Number max;
	private Class<? extends Number> type;
	/**
	 * Defaults to false, so null is rejected unless setAllowNull(true) is called.
	 */
	private boolean allowNull;
	
	public NumberPropertyDescriptor(Object id, String displayName, Class<? extends Number> type, Number min, Number max)
	{
		super(id, displayName);
		this.type = type;
		this.min = min;
		this.max = max;
	}
	
	
	
	@Override
	public CellEditor createPropertyEditor(Composite parent)
	{
		if (readOnly) return null;
		// A new editor is built on each call from the current field values, so the setters affect
		// only editors created afterwards; read-only descriptors get none.
		NumberCellEditor cellEditor = new NumberCellEditor(parent);
		cellEditor.setNumberType(type);
		cellEditor.setBounds(min, max);
		cellEditor.setAllowNull(allowNull);
		return cellEditor;
	}

	public void setMin(Number min)
	{
		this.min = min;
	}
	
	public void setMax(Number max)
	{
		this.max = max;
	}
	
	public void setType(Class<? extends Number> type)
	{
		this.type = type;
	}
	
	public void setAllowNull(boolean allowNull)
	{
		this.allowNull = allowNull;
	}
}
