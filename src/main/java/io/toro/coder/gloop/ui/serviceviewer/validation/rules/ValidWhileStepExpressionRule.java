/*
 * Checks a while step's expression and returns at most one warning. A blank expression gets the
 * empty-expression warning. A step that is not evaluated gets the invalid-expression warning when
 * its text is neither an integer nor accepted by the boolean check.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.rules;

import io.toro.coder.gloop.ui.serviceviewer.validation.StepValidationContext;
import io.toro.coder.ui.util.ValidationUtil;
import io.toro.gloop.service.step.whilestep.WhileStep;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IStatus;

public class ValidWhileStepExpressionRule extends StepValidationRule<WhileStep> {

	public static final String INVALID_UNEVALUATED_EXPRESSION_WHILE_STEP = "gloopProblem.invalidUnevaluatedExpressionWhiteStep";
	public static final String EMPTY_EXPRESSION_WHILE_STEP = "gloopProblem.emptyExpressionWhileStep";

	public ValidWhileStepExpressionRule() {
		super(WhileStep.class);
	}

	@Override
	protected List<IStatus> validate(WhileStep step, StepValidationContext context) {
		List<IStatus> statuses = new ArrayList<IStatus>();

		String expression = step.getExpression();

		// Blank covers null, empty and whitespace-only text, so all of these stop here and the
		// second branch only ever sees non-blank text.
		if (StringUtils.isBlank(expression)) {
			statuses.add(StepValidationStatus.StepValidationStatusBuilder.warning(format(step, "has no expression"))
					.stepLineNumber(step.getLineNumber()).problemId(EMPTY_EXPRESSION_WHILE_STEP).build());
		} else if (!step.isEvaluate() && StringUtils.isNotEmpty(expression) && !ValidationUtil.isInteger(expression)
				&& ValidationUtil.validateBoolean(expression) != null) {
			// Reached only when the step is not evaluated, the text is not an integer and
			// validateBoolean returned non-null. A non-null result from that check is therefore
			// treated as a failure.
			statuses.add(StepValidationStatus.StepValidationStatusBuilder
					.warning(format(step,
							"has an invalid expression, when not evaluated, it must be either an integer or a boolean expression"))
					.stepLineNumber(step.getLineNumber()).problemId(INVALID_UNEVALUATED_EXPRESSION_WHILE_STEP).build());
		}

		return statuses;
	}
}
