/*
 * Checks that the paths an iterate step reads from and writes to resolve to array properties, and
 * reports an iterate step that has children but no paths. While steps skip the emptiness and input
 * checks, but their output path is still checked. Each check adds its own error status, carrying
 * the step's line number and a problem id.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.rules;

import io.toro.coder.gloop.ui.serviceviewer.validation.StepValidationContext;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.StepValidationStatus.StepValidationStatusBuilder;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.service.step.iterate.IterateStep;
import io.toro.gloop.service.step.whilestep.WhileStep;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * Validation rule that checks that the path selected for an iterate step are valid arrays.
 */
public class ValidIterateStepArrayPathRule extends StepValidationRule<IterateStep> {

	public static final String EMPTY_ITERATE_STEP = "gloopProblem.emptyIterateStep";
	public static final String INVALID_INPUT_ITERATE_STEP = "gloopProblem.invalidInputPathIterateStep";
	public static final String INVALID_OUTPUT_ITERATE_STEP = "gloopProblem.invalidOutputPathIterateStep";


	public ValidIterateStepArrayPathRule() {
		super(IterateStep.class);
	}

	@Override
	protected List<IStatus> validate(IterateStep step, StepValidationContext context) {

		List<IStatus> statuses = new ArrayList<IStatus>();

		// Only non-while iterate steps get the emptiness and input-path checks.
		if( !(step instanceof WhileStep) ) {

			// A step counts as empty only when it has children and both paths are null or zero
			// length. Because of the else-if, an empty step never also gets an input-path error.
			if (!step.children().isEmpty() && (step.getInput().getPath() == null || step.getInput().getPath().length == 0) && (step.getOutput().getPath() == null || step.getOutput().getPath().length == 0)){
				statuses.add( StepValidationStatusBuilder.error( this.format(step, "is empty"))
						.stepLineNumber(step.getLineNumber())
						.problemId(EMPTY_ITERATE_STEP)
						.build() );
			} else if (step.getInput().getPath() != null && step.getInput().getPath().length > 0 && !context.isValidInputPath(step.getInput().getPath(), GloopObject::isArray)) {
				statuses.add( StepValidationStatusBuilder.error( this.format(step, "has an invalid input path '%s'", String.join(".", step.getInput().getPath())))
						.stepLineNumber(step.getLineNumber())
						.problemId(INVALID_INPUT_ITERATE_STEP)
						.inputPath(step.getInput().getPath())
						.build() );
			}

		}

		// This check runs for every iterate step, including while steps, and can add a second
		// status beside an input error.
		if (step.getOutput().getPath() != null && step.getOutput().getPath().length > 0 && !context.isValidOutputPath(step.getOutput().getPath(), GloopObject::isArray)){
			statuses.add( StepValidationStatusBuilder.error( this.format(step, "has an invalid output path '%s'", String.join(".", step.getOutput().getPath())))
					.stepLineNumber(step.getLineNumber())
					.problemId(INVALID_OUTPUT_ITERATE_STEP)
					.outputPath(step.getOutput().getPath())
					.build() );
		}

		return statuses;
	}

}
