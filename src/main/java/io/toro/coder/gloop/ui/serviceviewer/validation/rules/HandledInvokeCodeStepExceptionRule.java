/*
 * Warns when an InvokeCodeStep declares exceptions but no enclosing block step holds it, directly
 * or through its ancestors, among its try children. Calls to GloopMethods.throwException are
 * exempt. hasParentTryStep decides the try placement by walking up the parent chain until it
 * reaches the service or runs out of parents.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.rules;

import io.toro.coder.gloop.ui.serviceviewer.validation.StepValidationContext;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.StepValidationStatus.StepValidationStatusBuilder;
import io.toro.gloop.service.GloopService;
import io.toro.gloop.service.step.AbstractGloopStep;
import io.toro.gloop.service.step.Step;
import io.toro.gloop.service.step.block.BlockStep;
import io.toro.gloop.service.step.block.BlockStepType;
import io.toro.gloop.service.step.invoke.InvokeCodeStep;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

public class HandledInvokeCodeStepExceptionRule extends StepValidationRule<InvokeCodeStep> {
    public static final String UNHANDLED_INVOKE_CODE_STEP_EXCEPTION = "gloopProblem.unhandledInvokeCodeStepException";

    public HandledInvokeCodeStepExceptionRule() {
        super(InvokeCodeStep.class);
    }

    @Override
    protected List<IStatus> validate(InvokeCodeStep step, StepValidationContext context) {
        // Invocations of GloopMethods.throwException are never reported, whatever exceptions they
        // declare or wherever they sit.
        if ("io.toro.integrate.GloopMethods".equals(step.getClassName())
            && "throwException".equals(step.getMethodName())) {
            return Collections.emptyList();
        }
        // Both conditions are needed: a step with no declared exceptions is never reported, even
        // outside any try.
        if (!step.getExceptions().isEmpty() && !hasParentTryStep(step)) {
            return Collections.singletonList(StepValidationStatusBuilder.warning(format(step,
                                                                                        "throws an exception that should be handled in a try block"))
                                                 .problemId(UNHANDLED_INVOKE_CODE_STEP_EXCEPTION)
                                                 .stepLineNumber(step.getLineNumber())
                                                 .build());
        }
        return Collections.emptyList();
    }

    /**
     * Recurses one parent at a time, each time checking whether the current step is a try child of
     * its parent. Example: an invoke inside a plain BLOCK that sits in the try children of a
     * non-BLOCK block step is skipped at the first level, then found at the second, giving true.
     * Reaching null or a GloopService gives false.
     */
    public boolean hasParentTryStep(AbstractGloopStep step) {
        Step parent = step.getParent();

        if (parent != null && !(parent instanceof GloopService)) {
            if (parent instanceof BlockStep) {
                BlockStep blockStep = (BlockStep)parent;
                // A plain BLOCK never counts. A step among a non-BLOCK block's other children is
                // not matched at this level, but the search still continues upward.
                if (blockStep.getBlockType() != BlockStepType.BLOCK && blockStep.getTryChildren().contains(step)) {
                    return true;
                }
            }
            // Non-service parents are cast to AbstractGloopStep; the recursion relies on that.
            return hasParentTryStep((AbstractGloopStep)parent);
        }
        return false;
    }
}
