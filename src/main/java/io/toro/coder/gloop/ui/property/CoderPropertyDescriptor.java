package io.toro.coder.gloop.ui.property;

import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Base of TORO Coder's property descriptors: a property descriptor with a tool tip that can be made read-only.
 * Subclasses create no cell editor while {@link #readOnly} is set.
 */
public abstract class CoderPropertyDescriptor extends PropertyDescriptor implements PropertyDescritorToolTip
{
	/**
	 * Read by subclasses in createPropertyEditor; a change affects only editors created
	 * afterwards.
	 */
	protected boolean readOnly;

	/**
	 * Null until set.
	 */
	private String toolTipText;

	public CoderPropertyDescriptor(Object id, String displayName)
	{
		super(id, displayName);
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	@Override
	public String getToolTipText()
	{
		return toolTipText;
	}

	@Override
	public void setToolTipText(String toolTipText)
	{
		this.toolTipText = toolTipText;
	}
}
