/*
 * Warns about children of a fork step that lack a label or share one with another enabled child.
 * match only accepts steps whose parent is a ForkStep, and validate repeats that test before
 * looking at labels. For a duplicate pair, only the child with the higher line number is warned,
 * pointing at the other's line.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.rules;

import io.toro.coder.core.databind.model.validation.ValidationContext;
import io.toro.coder.gloop.ui.serviceviewer.validation.StepValidationContext;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.StepValidationStatus.StepValidationStatusBuilder;
import io.toro.gloop.service.step.AbstractGloopStep;
import io.toro.gloop.service.step.Step;
import io.toro.gloop.service.step.fork.ForkStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IStatus;

public class ValidForkStepChildLabelRule extends StepValidationRule<AbstractGloopStep> {

  public static final String EMPTY_LABEL_FORK_STEP_CHILD = "gloopProblem.emptyLabelForkStepChild";
  public static final String DUPLICATE_LABEL_FORK_STEP_CHILD =
      "gloopProblem.duplicateLabelForkStepChild";

  public ValidForkStepChildLabelRule() {
    super(AbstractGloopStep.class);
  }

  @Override
  public boolean match(Object element, ValidationContext context) {
    if (super.match(element, context)) {
      return ((AbstractGloopStep) element).getParent() instanceof ForkStep;
    }
    return false;
  }

  @Override
  protected List<IStatus> validate(AbstractGloopStep step,
      StepValidationContext context) {

    // validate returns nothing for a step outside a fork even if it is reached without match.
    if (!(step.getParent() instanceof ForkStep)) {
      return Collections.emptyList();
    }

    // An empty label returns here, so an unlabelled child never also gets a duplicate warning.
    if (StringUtils.isEmpty(step.getLabel())) {
      return Collections.singletonList(
          StepValidationStatusBuilder.warning(
              format(step, "has no label, Fork step children must have a unique label"))
              .stepLineNumber(step.getLineNumber())
              .problemId(EMPTY_LABEL_FORK_STEP_CHILD)
              .build());
    }

    ForkStep forkStep = (ForkStep) step.getParent();

    if (forkStep.getChildren().size() > 1) {
      List<Step> forkChildren = new ArrayList<>(forkStep.getChildren());
      // Removes this step from the copy so it cannot match itself; the fork's own list is left as
      // it is.
      forkChildren.remove(step);

      // The label is compared with the other children's keys, skipping disabled children and empty
      // keys; findFirst takes the first match in child order.
      Optional<Step> duplicate = forkChildren
          .stream()
          .filter(child -> child.isEnabled())
          .filter(child -> StringUtils.isNotEmpty(child.getKey()))
          .filter(child -> step.getLabel().equals(child.getKey()))
          .findFirst();

      if (duplicate.isPresent() && step.getLineNumber() > duplicate.get().getLineNumber()) {
        return Collections.singletonList(StepValidationStatusBuilder.warning(
            format(step, "has a duplicate label with step line %s", duplicate.get()
                .getLineNumber()))
            .stepLineNumber(step.getLineNumber())
            .problemId(DUPLICATE_LABEL_FORK_STEP_CHILD)
            .build());
      }
    }

    return Collections.emptyList();
  }

}
