package io.toro.coder.gloop.core.model;

import io.toro.gloop.service.step.invoke.InvokeFluxStep;

/**
 * Observable of a step invoking a Flux service.
 */
public class InvokeFluxStepObservable extends InvokeStepObservable<InvokeFluxStep>
{
	public InvokeFluxStepObservable(InvokeableObservable<?> parent, InvokeFluxStep step)
	{
		super(parent, step);
	}

	/**
	 * @return the namespace of the invoked Flux service
	 */
	@Override
	public String getSignature()
	{
		// The label of a Flux invoke is the namespace alone; null is returned as is.
		return getStep().getNamespace();
	}
}
