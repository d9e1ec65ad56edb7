/*
 * Reports one error status for each path a context-editing step removes that the validation
 * context does not accept as an output path. Null or empty paths are skipped rather than reported.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.rules;

import io.toro.coder.gloop.ui.serviceviewer.validation.StepValidationContext;
import io.toro.gloop.service.step.contextediting.AbstractContextEditingStep;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

public class ValidUnloadVariablePathRule extends StepValidationRule<AbstractContextEditingStep> {

	public static final String INVALID_UNLOAD_VARIABLE_PATH = "gloopProblem.invalidUnloadVariablePath";

	public ValidUnloadVariablePathRule() {
		super(AbstractContextEditingStep.class);
	}

	@Override
	protected List<IStatus> validate(AbstractContextEditingStep step, StepValidationContext context) {
		List<IStatus> statuses = new ArrayList<IStatus>();

		// The removed-variable list is copied first, so the loop walks this new list, not the
		// step's own collection.
		List<String[]> unloadedVariables = new ArrayList<String[]>(step.getRemovedVariables());

		for (String[] path : unloadedVariables) {
			// The message joins the path segments with dots; for example, the path {"a","b"}
			// failing the check is reported as 'a.b'.
			if (path != null && path.length > 0 && !context.isValidOutputPath(path, null)) {
				statuses.add(StepValidationStatus.StepValidationStatusBuilder
						.error(format(step, "invalid unload property path '%s'", String.join(".", path)))
						.problemId(INVALID_UNLOAD_VARIABLE_PATH).outputPath(path).stepLineNumber(step.getLineNumber())
						.build());
			}
		}

		return statuses;
	}

}
