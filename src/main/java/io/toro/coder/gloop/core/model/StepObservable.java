package io.toro.coder.gloop.core.model;

import java.util.Objects;

import io.toro.gloop.service.step.AbstractGloopStep;

/**
 * Observable of a Gloop step: type, label, comments and enabled flag, and its parent in the step tree.
 *
 * @param <T> the type of the wrapped step
 */
public abstract class StepObservable<T extends AbstractGloopStep> extends InvokeableObservable<T>
{
	private final T step;

	protected StepObservable(InvokeableObservable<?> parent, T step)
	{
		// The parent may be null until the step is placed in a tree.
		super(parent);
		this.step = step;
	}

	/**
	 * @return the wrapped step
	 */
	public T getStep()
	{
		return step;
	}

	@Override
	public T getInvokeable()
	{
		// The invokeable of a step is the step itself.
		return step;
	}

	/**
	 * @return the step type name, e.g. map, fork, invokeCode
	 */
	public String getType()
	{
		return step.getType();
	}

	@Override
	public int getLineNumber()
	{
		return step.getLineNumber();
	}

	public String getLabel()
	{
		return step.getLabel();
	}

	public void setLabel(String label)
	{
		// The old value is read before the step changes so that the event carries both values.
		String oldValue = getLabel();
		step.setLabel(label);
		firePropertyChange("label", oldValue, label);
	}

	public String getComments()
	{
		return step.getComments();
	}

	public void setComments(String comments)
	{
		String oldValue = getComments();
		step.setComments(comments);
		firePropertyChange("comments", oldValue, comments);
	}

	public boolean isEnabled()
	{
		return step.isEnabled();
	}

	public void setEnabled(boolean enabled)
	{
		boolean oldValue = isEnabled();
		step.setEnabled(enabled);
		firePropertyChange("enabled", oldValue, enabled);
	}

	@Override
	public String toString()
	{
		return getType() + (getLabel() == null ? "" : " " + getLabel()) + ":" + Objects.toString(getLineNumber());
	}
}
