/*
 * Wraps a break step for editing. Each setter first captures the old value, then writes the
 * expression or evaluate flag into the Gloop step, and finally fires the named property, so
 * listeners already read the new value from the step.
 */
package io.toro.coder.gloop.core.model;

import io.toro.gloop.service.step.breakstep.BreakStep;

/**
 * Observable of a break step, whose expression names the step to break out of.
 */
public class BreakStepObservable extends StepObservable<BreakStep> implements ExpressionStepObservable<BreakStep>
{
	public BreakStepObservable(InvokeableObservable<?> parent, BreakStep step)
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
		// Read before the write, because afterwards the step only holds the new expression.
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
