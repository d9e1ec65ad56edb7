package io.toro.coder.ui.control.builder;

import org.eclipse.swt.widgets.Control;

/**
 * Base of the builders of controls: the control is made when the builder is, each call sets a property of it
 * and {@link #build()} returns it.
 *
 * @param <C> the type of the control
 * @param <B> the type of the builder
 */
public abstract class ControlBuilder<C extends Control, B extends ControlBuilder<C, B>>
{
	/**
	 * Made by the subclass before the builder; build() returns this same instance, so calls after
	 * build() still change it.
	 */
	protected final C control;

	protected ControlBuilder(C control)
	{
		this.control = control;
	}

	/**
	 * Sets the layout data of the control, e.g. a GridData
	 */
	public B layoutData(Object layoutData)
	{
		control.setLayoutData(layoutData);
		return self();
	}

	public B toolTipText(String toolTipText)
	{
		control.setToolTipText(toolTipText);
		return self();
	}

	public B visible(boolean visible)
	{
		control.setVisible(visible);
		return self();
	}

	/**
	 * @return the control
	 */
	public C build()
	{
		return control;
	}

	@SuppressWarnings("unchecked")
	private B self()
	{
		// The cast holds while every subclass names itself as B; otherwise a chained call could
		// fail with ClassCastException at the caller.
		return (B)this;
	}
}
