/*
 * Checks the expressions of a map step's Set lines by delegating to the shared helper in
 * ValidInvokeStepSetStepExpressionRule.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.rules;

import io.toro.coder.gloop.ui.serviceviewer.validation.StepValidationContext;
import io.toro.gloop.service.step.map.MapStep;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * Validates the Set step expressions of the lines in the map step
 */
public class ValidMapStepSetStepExpressionRule extends StepValidationRule<MapStep>{

	public ValidMapStepSetStepExpressionRule() {
		super(MapStep.class);
	}

	@Override
	protected List<IStatus> validate(MapStep step, StepValidationContext context) {

		List<IStatus> statuses = new ArrayList<IStatus>();

		// Targets are resolved against the context output. inputLine is true, so each error's
		// index is recorded as an input mapline index.
		ValidInvokeStepSetStepExpressionRule.validateSetStepExpression(new ArrayList<>(step.getLines()), statuses, step,  context.getGloopResolver(), context.getOutput(), true);

		return statuses;

	}

}
