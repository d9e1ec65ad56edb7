/*
 * Checks every line of a map step for a usable source ("from") path and target ("to") path,
 * resolved through the validation context. Set lines have no source, so only their target is
 * checked. A line with a bad source is not checked further, so each line yields at most one error.
 * Every status carries the line's position as an input mapline index.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.rules;

import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.gloop.ui.serviceviewer.validation.StepValidationContext;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.StepValidationStatus.StepValidationStatusBuilder;
import io.toro.gloop.service.step.map.MapStep;
import io.toro.gloop.service.step.mapline.MaplineStep;
import io.toro.gloop.service.step.set.SetStep;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * Validates the map lines, checking if they have a valid from path and a valid to path.
 */
public class ValidMapStepLinesRule extends StepValidationRule<MapStep>{

	public static final String INVALID_MAPLINE = "gloopProblem.invalidMapline";

	/**
	 * A one-element placeholder path, attached to statuses when the line has no real path to
	 * highlight. ValidInvokeStepRule also uses it.
	 */
	public static final String[] EMPTY_PATH = { "" };


	public ValidMapStepLinesRule() {
		super(MapStep.class);
	}

	@Override
	protected List<IStatus> validate(MapStep step, StepValidationContext context) {

		List<IStatus> statuses = new ArrayList<IStatus>();

		// The lines are copied into a list so that indexOf can give each line's position for the
		// status.
		ArrayList<MaplineStep> lines = new ArrayList<MaplineStep>(step.getLines());

		for (MaplineStep line : lines) {

			boolean validFromPath = true;

			// Set lines supply a value instead of reading one, so validFromPath stays true and
			// only their "to" path is checked.
			if ( !(line instanceof SetStep) ) {

				if (line.getFrom() == null || line.getFrom().length == 0){
					statuses.add( StepValidationStatusBuilder.error( this.format(step, "has an invalid %s with null or empty 'from' path", GloopUIPlugin.getStepTypeLabel(line.getType())))
							.stepLineNumber(step.getLineNumber())
							.inputMaplineIndex(lines.indexOf(line))
							.problemId(INVALID_MAPLINE)
							.inputPath(EMPTY_PATH)
							.build() );
					validFromPath = false;
				} else if (!context.isValidInputPath(line.getFrom(), null)) {

					validFromPath = false;

					// The message names the target only when one exists. For example, from a.b to
					// c gives "from 'a.b' to 'c'".
					if (line.getTo() != null && line.getTo().length > 0){
						statuses.add( StepValidationStatusBuilder.error( this.format(step, "has an invalid %s from '%s' to '%s'", GloopUIPlugin.getStepTypeLabel(line.getType()), String.join(".", line.getFrom()), String.join(".", line.getTo())))
								.stepLineNumber(step.getLineNumber())
								.inputMaplineIndex(lines.indexOf(line))
								.inputPath(line.getFrom())
								.problemId(INVALID_MAPLINE)
								.build() );
					}
					else {
						statuses.add( StepValidationStatusBuilder.error( this.format(step, "has an invalid %s from '%s'", GloopUIPlugin.getStepTypeLabel(line.getType()), String.join(".", line.getFrom())))
								.stepLineNumber(step.getLineNumber())
								.inputMaplineIndex(lines.indexOf(line))
								.problemId(INVALID_MAPLINE)
								.inputPath(line.getFrom())
								.build() );
					}

				}
			}

			// The target is checked only when the source passed. A line with a bad source
			// therefore reports only that error, even if its target is also wrong.
			if (validFromPath) {

				if (line.getTo() == null || line.getTo().length == 0){
					statuses.add( StepValidationStatusBuilder.error( this.format(step, "has an invalid %s with null or empty 'to' path", GloopUIPlugin.getStepTypeLabel(line.getType())))
							.stepLineNumber(step.getLineNumber())
							.inputMaplineIndex(lines.indexOf(line))
							.problemId(INVALID_MAPLINE)
							.outputPath(EMPTY_PATH)
							.build() );
				} else if (!context.isValidOutputPath(line.getTo(), null)) {
					// Target errors still use inputMaplineIndex, because the index refers to the
					// line within the map step.
					statuses.add( StepValidationStatusBuilder.error( this.format(step, "has an invalid %s to '%s'", GloopUIPlugin.getStepTypeLabel(line.getType()), String.join(".", line.getTo())))
							.stepLineNumber(step.getLineNumber())
							.inputMaplineIndex(lines.indexOf(line))
							.problemId(INVALID_MAPLINE)
							.outputPath(line.getTo())
							.build() );
				}
			}
		}

		return statuses;

	}

}
