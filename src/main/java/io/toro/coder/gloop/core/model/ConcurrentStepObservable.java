/*
 * Wraps a concurrent step and exposes its async flag through AsyncableStep; setAsync writes the
 * flag into the step before firing "async", so listeners read the new value from the step.
 */
package io.toro.coder.gloop.core.model;

import io.toro.gloop.service.step.concurrent.ConcurrentStep;

/**
 * Observable of a concurrent step, whose children run concurrently.
 */
public class ConcurrentStepObservable extends NestableStepObservable<ConcurrentStep> implements AsyncableStep<ConcurrentStep>
{
	public ConcurrentStepObservable(InvokeableObservable<?> parent, ConcurrentStep step)
	{
		super(parent, step);
	}

	@Override
	public boolean isAsync()
	{
		return getStep().isAsync();
	}

	@Override
	public void setAsync(boolean async)
	{
		boolean oldValue = isAsync();
		getStep().setAsync(async);
		firePropertyChange("async", oldValue, async);
	}
}
