package io.toro.coder.gloop.core.model;

import io.toro.gloop.service.step.nestable.NestableExpressionStep;

/**
 * Observable of a step holding child steps and an expression: fork, and the iterate and while steps.
 *
 * @param <T> the type of the wrapped step
 */
public class NestableExpressionStepObservable<T extends NestableExpressionStep> extends NestableStepObservable<T>
	implements ExpressionStepObservable<T>
{
	/**
	 * Fork, iterate and while steps all share this expression handling.
	 */
	public NestableExpressionStepObservable(InvokeableObservable<?> parent, T step)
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

	@Override
	public String getExpression()
	{
		return getStep().getExpression();
	}

	@Override
	public void setExpression(String expression)
	{
		// The old value is read before the step changes so that the event carries both values.
		String oldValue = getExpression();
		getStep().setExpression(expression);
		// The property names match the accessor names ("expression", "evaluate"), so that bindings
		// find them.
		firePropertyChange("expression", oldValue, expression);
	}

	@Override
	public boolean isEvaluate()
	{
		return getStep().isEvaluate();
	}

	@Override
	public void setEvaluate(boolean evaluate)
	{
		boolean oldValue = isEvaluate();
		getStep().setEvaluate(evaluate);
		firePropertyChange("evaluate", oldValue, evaluate);
	}
}
