/*
 * Reports an invoke step whose service could not be resolved. The check passes only when both the
 * step's input model and output model are loaded. Otherwise it returns a single error, tagged with
 * the problem id and the step's line number.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.rules;

import io.toro.coder.gloop.ui.serviceviewer.validation.StepValidationContext;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.StepValidationStatus.StepValidationStatusBuilder;
import io.toro.gloop.service.step.invoke.InvokeStep;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * Validation rule that checks the input and output model of the step.
 *
 */
public class ValidInvokeStepRule extends StepValidationRule<InvokeStep>{

	public static final String INVALID_INVOKE_STEP = "gloopProblem.invalidInvokeStep";


	public ValidInvokeStepRule() {
		super(InvokeStep.class);
	}

	@Override
	protected List<IStatus> validate(InvokeStep step, StepValidationContext validationContext) {

		// Both models must be loaded to pass. If either one is missing, the result is exactly one
		// status, never two.
		if(step.isInputModelLoaded() && step.isOutputModelLoaded()) {
			return Collections.<IStatus>emptyList();
		}
		else {
			// There is no real property to point at, so the shared one-element placeholder path
			// from ValidMapStepLinesRule is attached as the input path.
			return Collections.<IStatus>singletonList(StepValidationStatusBuilder.error(this.format(step, "is invalid, the service could not be resolved"))
					.problemId(INVALID_INVOKE_STEP)
					.stepLineNumber(step.getLineNumber())
					.inputPath(ValidMapStepLinesRule.EMPTY_PATH)
					.build());
		}


	}

}
