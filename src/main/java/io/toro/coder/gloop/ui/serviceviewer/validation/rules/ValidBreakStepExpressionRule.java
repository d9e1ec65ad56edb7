/*
 * Checks the target expression of a Break step. The target must be either an allowed keyword,
 * together with any enclosing step that keyword needs, or a label of one of the step's parents. At
 * most one error is produced.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.rules;

import com.google.common.collect.ImmutableSet;

import io.toro.coder.gloop.core.GloopCoreConstants;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.serviceviewer.validation.StepValidationContext;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.StepValidationStatus.StepValidationStatusBuilder;
import io.toro.gloop.service.step.breakstep.BreakStep;
import io.toro.gloop.service.step.iterate.IterateStep;
import io.toro.gloop.service.step.whilestep.WhileStep;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IStatus;

public class ValidBreakStepExpressionRule extends StepValidationRule<BreakStep> {
    public static final String INVALID_BREAK_STEP_EXPRESSION = "gloopProblem.invalidBreakStepExpression";
    /**
     * Keywords accepted as break targets. $gloopIterate and $gloopWhile are also checked for an
     * enclosing Iterate or While step before this set is consulted.
     */
    private static final Set<String> VALID_BREAKSTEP_KEYWORDS = ImmutableSet.of("$gloopParent",
                                                                                "$gloopIterate",
                                                                                "$gloopWhile",
                                                                                "$gloopService",
                                                                                "$gloopAll");

    public ValidBreakStepExpressionRule() {
        super(BreakStep.class);
    }

    @Override
    protected List<IStatus> validate(BreakStep step, StepValidationContext context) {
        String expression = step.getExpression();
        // Evaluated expressions, steps without a parent and blank expressions are not checked at
        // all.
        if (!step.isEvaluate() && step.getParent() != null
            && StringUtils.isNotBlank(expression)) {
            String message = null;
            // Every keyword in GLOOP_KEYWORDS is settled in this branch: it either returns with no
            // problem or sets a message. Example: $gloopIterate under an Iterate step passes the
            // first test and returns empty through the allowed set, while a keyword missing from
            // that set gets the "cannot use" message.
            if (GloopCoreConstants.GLOOP_KEYWORDS.contains(expression)) {
                if ("$gloopIterate".equals(expression)
                    && !GloopUtil.hasStepTypeAsParent(step, IterateStep.class)) {
                    message = "'$gloopIterate' cannot be used without a parent Iterate step";
                } else if ("$gloopWhile".equals(expression)
                           && !GloopUtil.hasStepTypeAsParent(step, WhileStep.class)) {
                    message =  "'$gloopWhile' cannot be used without a parent While step";
                } else if (VALID_BREAKSTEP_KEYWORDS.contains(expression)) {
                    return Collections.emptyList();
                } else {
                    message = "cannot use '" + expression + "' in a Break step";
                }
            }
            // Reached with a null message only for expressions that are not keywords, which must
            // then match a parent label. Example: "outer" with parent labels {"outer"} passes,
            // while "inner" gets the error.
            if (message == null) {
                Set<String> parentLabels = GloopUtil.collectParentLabel(step, new HashSet<>());
                if (!parentLabels.contains(expression)) {
                    message = "'" + expression + "' is not a label in any of the parent step(s)";
                }
            }

            if (message != null) {
                // The detail goes in through %s, so any % inside the expression text is not read
                // as a format code.
                return Collections.singletonList(StepValidationStatusBuilder
                        .error(format(step, "has an invalid expression, %s", message))
                        .stepLineNumber(step.getLineNumber())
                        .problemId(INVALID_BREAK_STEP_EXPRESSION)
                        .build());
            }
        }
        return Collections.emptyList();
    }
}
