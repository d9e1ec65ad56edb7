package io.toro.coder.gloop.core.model.builder.step;

import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.SetStepObservable;
import io.toro.gloop.service.step.set.SetStep;

/**
 * Builds the observable of a new set step.
 */
public final class SetStepBuilder
{
	private final SetStep set;
	/**
	 * The parent stays null unless parent() is called.
	 */
	private InvokeableObservable<?> parent;

	private SetStepBuilder(String to, String expression)
	{
		// Unlike the map line builder, the path is passed on dotted and is not split here.
		set = new SetStep(to, expression);
	}

	/**
	 * @param to the dotted path set
	 * @param expression the expression giving the value
	 */
	public static SetStepBuilder newSet(String to, String expression)
	{
		return new SetStepBuilder(to, expression);
	}

	/**
	 * Sets whether the expression is evaluated as Gloovy rather than taken literally
	 */
	public SetStepBuilder eval(boolean evaluate)
	{
		set.setEvaluate(evaluate);
		return this;
	}

	public SetStepBuilder priority(int priority)
	{
		set.setPriority(priority);
		return this;
	}

	/**
	 * Sets the map or invoke step the set step is made for (it is not added to its lines)
	 */
	public SetStepBuilder parent(InvokeableObservable<?> parent)
	{
		this.parent = parent;
		return this;
	}

	public SetStepObservable build()
	{
		// Each call makes a new observable around the same set step.
		return new SetStepObservable(parent, set);
	}
}
