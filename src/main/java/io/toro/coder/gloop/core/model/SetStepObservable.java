/*
 * Wraps a set step as a map line whose value comes from an expression; each setter writes the
 * step, then fires "expression" or "evaluate", while the 'to' path and priority come from the map
 * line observable.
 */
package io.toro.coder.gloop.core.model;

import io.toro.gloop.service.step.set.SetStep;

/**
 * Observable of a set step: a map line setting the 'to' path to an expression.
 */
public class SetStepObservable extends MaplineStepObservable<SetStep> implements ExpressionStepObservable<SetStep>
{
	public SetStepObservable(InvokeableObservable<?> parent, SetStep step)
	{
		super(parent, step);
	}

	@Override
	public String getExpression()
	{
		return getStep().getExpression();
	}

	@Override
	public void setExpression(String expression)
	{
		// Read before the step changes, so listeners receive the previous expression.
		String oldValue = getExpression();
		getStep().setExpression(expression);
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
