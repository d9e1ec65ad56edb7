/*
 * Warns when a Gloovy step has a blank script.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.rules;

import io.toro.coder.gloop.ui.serviceviewer.validation.StepValidationContext;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.StepValidationStatus.StepValidationStatusBuilder;
import io.toro.gloop.service.step.gloovy.GloovyStep;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IStatus;

public class ValidGloovyScriptRule extends StepValidationRule<GloovyStep> {

  /**
   * Problem id attached to the warning so this case can be identified.
   */
  public static final String EMPTY_GLOOVY_SCRIPT = "gloopProblem.emptyGloovyScript";

  public ValidGloovyScriptRule() {
    super(GloovyStep.class);
  }

  @Override
  protected List<IStatus> validate(GloovyStep step,
      StepValidationContext context) {

    // A null, empty or whitespace-only script counts as empty; any other script yields no status.
    if (StringUtils.isBlank(step.getGloovyScript())) {
      return Collections.singletonList(StepValidationStatusBuilder.warning(
          format(step, "has an empty script"))
          .stepLineNumber(step.getLineNumber())
          .problemId(EMPTY_GLOOVY_SCRIPT)
          .build());
    }

    return Collections.emptyList();
  }

}
