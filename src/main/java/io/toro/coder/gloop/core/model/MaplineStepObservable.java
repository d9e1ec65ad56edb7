package io.toro.coder.gloop.core.model;

import io.toro.gloop.service.step.mapline.MaplineStep;

/**
 * Observable of a map line of a map or invoke step: copies the value at the 'from' path to the 'to' path.
 *
 * @param <T> the type of the wrapped line
 */
public class MaplineStepObservable<T extends MaplineStep> extends StepObservable<T>
{
	/**
	 * The parent may be null, as for lines built without a parent.
	 */
	public MaplineStepObservable(InvokeableObservable<?> parent, T step)
	{
		super(parent, step);
	}

	/**
	 * @return the wrapped step (declared again so that raw uses of this type see its step type)
	 */
	@Override
	public T getStep()
	{
		return super.getStep();
	}

	public String[] getFrom()
	{
		return getStep().getFrom();
	}

	public void setFrom(String[] from)
	{
		// The old value is read before the step changes so that the event carries both values.
		String[] oldValue = getFrom();
		getStep().setFrom(from);
		firePropertyChange("from", oldValue, from);
	}

	/**
	 * @return the dotted 'from' path, null if there is none
	 */
	public String getFromString()
	{
		// {"a", "b"} gives "a.b". An empty array gives an empty string, not null.
		return getFrom() == null ? null : String.join(".", getFrom());
	}

	public String[] getTo()
	{
		return getStep().getTo();
	}

	public void setTo(String[] to)
	{
		String[] oldValue = getTo();
		getStep().setTo(to);
		firePropertyChange("to", oldValue, to);
	}

	/**
	 * @return the dotted 'to' path, null if there is none
	 */
	public String getToString()
	{
		// Like the 'from' path: {"x", "y"} gives "x.y", and null stays null.
		return getTo() == null ? null : String.join(".", getTo());
	}

	/**
	 * @return the priority: lines run in ascending priority
	 */
	public int getPriority()
	{
		return getStep().getPriority();
	}

	public void setPriority(int priority)
	{
		// The event fires after the step holds the new priority.
		int oldValue = getPriority();
		getStep().setPriority(priority);
		firePropertyChange("priority", oldValue, priority);
	}
}
