package io.toro.coder.gloop.core.model;

import io.toro.gloop.service.step.AbstractGloopStep;

/**
 * A step observable with an expression, evaluated as Gloovy or taken literally.
 *
 * @param <T> the type of the wrapped step
 */
public interface ExpressionStepObservable<T extends AbstractGloopStep>
{
	T getStep();

	String getExpression();

	void setExpression(String expression);

	/**
	 * True means the expression is evaluated as Gloovy; false means it is taken as a literal.
	 */
	boolean isEvaluate();

	void setEvaluate(boolean evaluate);
}
