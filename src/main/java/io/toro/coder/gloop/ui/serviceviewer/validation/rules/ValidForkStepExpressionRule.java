/*
 * Warns when a fork step's expression is blank.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.rules;

import io.toro.coder.gloop.ui.serviceviewer.validation.StepValidationContext;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.StepValidationStatus.StepValidationStatusBuilder;
import io.toro.gloop.service.step.fork.ForkStep;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IStatus;

public class ValidForkStepExpressionRule extends StepValidationRule<ForkStep> {

  /**
   * Problem id attached to the warning so this case can be identified.
   */
  public static final String EMPTY_EXPRESSION_FORK_STEP = "gloopProblem.emptyExpressionForkStep";

  public ValidForkStepExpressionRule() {
    super(ForkStep.class);
  }

  @Override
  protected List<IStatus> validate(ForkStep step,
      StepValidationContext context) {
    List<IStatus> statuses = new ArrayList<>();

    // isBlank counts null, empty and whitespace-only text as missing; any other expression yields
    // an empty list.
    if (StringUtils.isBlank(step.getExpression())) {
      statuses.add(StepValidationStatusBuilder.warning(format(step, "has no expression"))
          .stepLineNumber(step.getLineNumber())
          .problemId(EMPTY_EXPRESSION_FORK_STEP)
          .build());
    }

    return statuses;
  }

}
