/*
 * Base for rules that check one step type. The generic validate accepts only a
 * StepValidationContext and an element of the rule's class, then hands off to the subclass's typed
 * validate. match accepts only enabled steps of that type. format builds messages prefixed with
 * the step's type label and line number.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.rules;

import io.toro.coder.core.databind.model.validation.ValidationContext;
import io.toro.coder.core.databind.model.validation.ValidationRule;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.gloop.ui.serviceviewer.validation.StepValidationContext;
import io.toro.gloop.service.step.AbstractGloopStep;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

public abstract class StepValidationRule<T extends AbstractGloopStep> implements ValidationRule {
    private Class<T> type;

    public StepValidationRule(Class<T> type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public List<IStatus> validate(Object element, ValidationContext context) {
        if (context instanceof StepValidationContext) {
            StepValidationContext stepContext = (StepValidationContext)context;
            if (type.isInstance(element)) {
                return validate((T)element, stepContext);
            }
        }
        return Collections.emptyList();
    }

    /**
     * The context is ignored, and disabled steps never match even when they are of the right type.
     */
    public boolean match(Object element, ValidationContext context) {
        if (type.isInstance(element) && type.cast(element).isEnabled()) {
            return true;
        }
        return false;
    }

    protected abstract List<IStatus> validate(T step, StepValidationContext context);

    public static String format(AbstractGloopStep step, String message, Object... args) {
        return String.format("%s step at line %s ", GloopUIPlugin.getStepTypeLabel(step.getType()),
                             step.getLineNumber()) + String.format(message, args);
    }
}
