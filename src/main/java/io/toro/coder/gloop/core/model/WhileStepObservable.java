package io.toro.coder.gloop.core.model;

import io.toro.gloop.service.step.whilestep.WhileStep;

/**
 * Observable of a while step: runs its children while its expression holds.
 */
public class WhileStepObservable extends IterateStepObservable<WhileStep>
{
	public WhileStepObservable(InvokeableObservable<?> parent, WhileStep step)
	{
		super(parent, step);
	}

	public boolean isRepeatOnError()
	{
		return getStep().isRepeatOnError();
	}

	public void setRepeatOnError(boolean repeatOnError)
	{
		// The event fires after the step holds the new flag.
		boolean oldValue = isRepeatOnError();
		getStep().setRepeatOnError(repeatOnError);
		firePropertyChange("repeatOnError", oldValue, repeatOnError);
	}
}
