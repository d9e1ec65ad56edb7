package io.toro.coder.gloop.core.model;

import io.toro.gloop.service.step.AbstractGloopStep;

/**
 * A step observable that can run asynchronously.
 *
 * @param <T> the type of the wrapped step
 */
public interface AsyncableStep<T extends AbstractGloopStep>
{
	/**
	 * Step observables satisfy this with their own getStep, e.g. ConcurrentStepObservable.
	 */
	T getStep();

	boolean isAsync();

	void setAsync(boolean async);
}
