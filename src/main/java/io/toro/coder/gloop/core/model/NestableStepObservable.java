package io.toro.coder.gloop.core.model;

import org.eclipse.core.databinding.observable.list.IObservableList;

import io.toro.gloop.service.step.AbstractGloopStep;

/**
 * Observable of a step holding child steps: random, concurrent, block (and its try/catch/finally parts), and the
 * expression steps fork, iterate and while. The children are fired as "children" when they change.
 *
 * @param <T> the type of the wrapped step
 */
public class NestableStepObservable<T extends AbstractGloopStep> extends StepObservable<T>
{
	private final IObservableList<StepObservable<?>> steps;

	public NestableStepObservable(InvokeableObservable<?> parent, T step)
	{
		this(parent, step, null);
	}

	/**
	 * @param steps the list of child steps if shared with another observable, null to make one for the step
	 */
	protected NestableStepObservable(InvokeableObservable<?> parent, T step, IObservableList<StepObservable<?>> steps)
	{
		super(parent, step);
		// A shared list is used as it is, neither reloaded nor bound to this step's children.
		if (steps != null)
		{
			this.steps = steps;
		}
		else
		{
			// The list is bound to the step's children, so adding to it or removing from it
			// changes the step.
			this.steps = createStepList("children", StepObservable.class, step.children());
			// Loading the existing children fires no events, so building the observable reports no
			// changes.
			withoutEvents(() -> reloadSteps(this.steps, step.children()));
		}
	}

	/**
	 * @return the wrapped step (declared again so that raw uses of this type see its step type)
	 */
	@Override
	public T getStep()
	{
		return super.getStep();
	}

	@Override
	public boolean canHaveSteps()
	{
		// Always true, even while the step has no children.
		return true;
	}

	/**
	 * @return the child steps; changing the list changes the step
	 */
	@Override
	public IObservableList<StepObservable<?>> getSteps()
	{
		return steps;
	}
}
