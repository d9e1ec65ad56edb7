package io.toro.coder.gloop.core.model;

import io.toro.gloop.service.step.invoke.InvokeGloopStep;

/**
 * Observable of a step invoking a Gloop service.
 *
 * @param <T> the type of the wrapped step
 */
public class InvokeGloopStepObservable<T extends InvokeGloopStep> extends InvokeStepObservable<T>
{
	public InvokeGloopStepObservable(InvokeableObservable<?> parent, T step)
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

	/**
	 * @return the namespace of the invoked service
	 */
	@Override
	public String getSignature()
	{
		// The label shows the step's name, which is taken as the namespace of the invoked service.
		return getStep().getName();
	}
}
