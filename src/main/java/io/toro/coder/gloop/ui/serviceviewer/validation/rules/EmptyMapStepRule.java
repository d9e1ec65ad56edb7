/*
 * Warns about a MapStep that does nothing: no map lines, no added variables and no removed
 * variables. The warning carries the step's line number and the EMPTY_MAP_STEP problem id.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.rules;

import io.toro.coder.gloop.ui.serviceviewer.validation.StepValidationContext;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.StepValidationStatus.StepValidationStatusBuilder;
import io.toro.gloop.service.step.map.MapStep;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

public class EmptyMapStepRule extends StepValidationRule<MapStep> {
    public static final String EMPTY_MAP_STEP = "gloopProblem.emptyMapStep";

    public EmptyMapStepRule() {
        super(MapStep.class);
    }

    @Override
    protected List<IStatus> validate(MapStep step, StepValidationContext context) {
        if (step.getLines().isEmpty()
            && step.getAddedVariables().isEmpty()
            && step.getRemovedVariables().isEmpty()) {
            return Collections.singletonList(StepValidationStatusBuilder.warning(format(step, "is empty"))
                                                 .stepLineNumber(step.getLineNumber())
                                                 .problemId(EMPTY_MAP_STEP)
                                                 .build());
        }
        return Collections.emptyList();
    }
}
