package io.toro.coder.gloop.core.model.builder.step;

import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.NestableExpressionStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.gloop.service.step.fork.ForkStep;

/**
 * Builds the observable of a new fork step with its child steps.
 */
public final class ForkStepBuilder
{
	private final NestableExpressionStepObservable<ForkStep> fork;

	private ForkStepBuilder()
	{
		// The fork has no parent until parent() is called. Steps added before that keep whatever
		// parent they had.
		fork = new NestableExpressionStepObservable<>(null, new ForkStep());
	}

	public static ForkStepBuilder newFork()
	{
		return new ForkStepBuilder();
	}

	/**
	 * Sets the expression whose value selects the child to run (by its label)
	 */
	public ForkStepBuilder expression(String expression)
	{
		fork.setExpression(expression);
		return this;
	}

	public ForkStepBuilder evaluate(boolean evaluate)
	{
		fork.setEvaluate(evaluate);
		return this;
	}

	public ForkStepBuilder label(String label)
	{
		fork.setLabel(label);
		return this;
	}

	/**
	 * Appends a child step
	 */
	public ForkStepBuilder step(StepObservable<?> step)
	{
		// The index -1 puts the child after those already added.
		fork.addStep(-1, step);
		return this;
	}

	public ForkStepBuilder parent(InvokeableObservable<?> parent)
	{
		fork.setParent(parent);
		return this;
	}

	public NestableExpressionStepObservable<ForkStep> build()
	{
		// Every call returns the same observable, so later builder calls change what was built.
		return fork;
	}
}
