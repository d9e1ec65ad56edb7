/*
 * Warns about an InvokeStep marked async that still has outputs, removed variables or added
 * variables. At most one warning is produced per step, carrying its line number and the
 * INVALID_ASYNC_INVOKE_STEP problem id.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.rules;

import io.toro.coder.gloop.ui.serviceviewer.validation.StepValidationContext;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.StepValidationStatus.StepValidationStatusBuilder;
import io.toro.gloop.service.step.invoke.InvokeStep;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

public class ValidAsyncInvokeStepRule extends StepValidationRule<InvokeStep> {
    public static final String INVALID_ASYNC_INVOKE_STEP = "gloopProblem.invalidAsyncInvokeStep";

    public ValidAsyncInvokeStepRule() {
        super(InvokeStep.class);
    }

    @Override
    protected List<IStatus> validate(InvokeStep step, StepValidationContext context) {
        // Steps that are not async are never reported, and an async step passes only when all
        // three lists are empty. Example: an async step with one output mapping gets the warning.
        if (step.isAsync()
            && (!step.getOutputs().isEmpty() || !step.getRemovedVariables().isEmpty()
                || !step.getAddedVariables().isEmpty())) {
            return Collections
                    .singletonList(StepValidationStatusBuilder
                            .warning(format(step,
                                            "is asynchronous, it should not have any Map Lines, Set Steps, declared properties or unload properties"))
                            .stepLineNumber(step.getLineNumber())
                            .problemId(INVALID_ASYNC_INVOKE_STEP)
                            .build());
        }
        return Collections.emptyList();
    }
}
