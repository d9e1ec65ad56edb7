/*
 * Checks every input and output mapline of an invoke step. An input line's source must be a valid
 * input path of the context, and its target must exist in the step's input model. An output line's
 * source must exist in the step's output model, and its target must be a valid output path of the
 * context. Set-step lines skip the source check. A line whose source fails is not checked further,
 * so each line yields at most one error carrying its mapline index, the step line number and the
 * offending path.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.rules;

import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.gloop.ui.serviceviewer.validation.StepValidationContext;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.StepValidationStatus.StepValidationStatusBuilder;
import io.toro.gloop.service.step.invoke.InvokeStep;
import io.toro.gloop.service.step.mapline.MaplineStep;
import io.toro.gloop.service.step.set.SetStep;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

public class ValidInvokeStepLinesRule extends StepValidationRule<InvokeStep> {

  /**
   * Shared problem id for every mapline error raised here.
   */
  public static final String INVALID_MAPLINE = "gloopProblem.invalidMapline";

  public ValidInvokeStepLinesRule() {
    super(InvokeStep.class);
  }

  @Override
  protected List<IStatus> validate(InvokeStep step,
      StepValidationContext context) {

    List<IStatus> statuses = new ArrayList<>();

    // Check invoke input
    List<MaplineStep> inputLines = new ArrayList<>(step.getInputs());
    // Mapline indexes in statuses come from indexOf on this copy, i.e. the first position holding
    // an equal line.
    for (MaplineStep line : inputLines) {
      boolean validFromPath = true;

      // If is a set step mapping, doesn't need to check the from path
      if (!((Object) line instanceof SetStep)) {
        // A missing source has no real path, so ValidMapStepLinesRule.EMPTY_PATH is recorded as
        // the input path.
        if (line.getFrom() == null || line.getFrom().length == 0) {
          statuses.add(StepValidationStatusBuilder.error(
              format(step, "has an invalid input %s with null or empty 'from' path",
                  GloopUIPlugin.getStepTypeLabel(line.getType())))
              .problemId(INVALID_MAPLINE)
              .inputMaplineIndex(inputLines.indexOf(line))
              .stepLineNumber(step.getLineNumber())
              .inputPath(ValidMapStepLinesRule.EMPTY_PATH)
              .build());
          // Skips the target check below for this line.
          validFromPath = false;

        } else if (!context.isValidInputPath(line.getFrom(), null)) {
          // The source is present but fails the context's input-path check, which is given a null
          // filter here.
          validFromPath = false;

          statuses.add(StepValidationStatusBuilder.error(
              format(step, "has an invalid input %s from '%s'",
                  GloopUIPlugin.getStepTypeLabel(line.getType()),
                  String.join(".", line.getFrom())))
              .problemId(INVALID_MAPLINE)
              .inputMaplineIndex(inputLines.indexOf(line))
              .stepLineNumber(step.getLineNumber())
              .inputPath(line.getFrom())
              .build());
        }
      }

      if (!validFromPath) {
        continue;
      }

      // The target must be non-empty and exist within the invoke step's input model.
      if (line.getTo() == null || line.getTo().length == 0) {
        statuses.add(StepValidationStatusBuilder.error(
            format(step, "has an invalid input %s with null or empty 'to' path",
                GloopUIPlugin.getStepTypeLabel(line.getType())))
            .problemId(INVALID_MAPLINE)
            .inputMaplineIndex(inputLines.indexOf(line))
            .stepLineNumber(step.getLineNumber())
            .outputPath(ValidMapStepLinesRule.EMPTY_PATH)
            .build());

      } else if (!context
          .isValidModelPath(line.getTo(), step.getInputModel(false))) {

        statuses.add(StepValidationStatusBuilder.error(
            format(step, "has an invalid input %s to '%s'",
                GloopUIPlugin.getStepTypeLabel(line.getType()),
                String.join(".", line.getTo())))
            .problemId(INVALID_MAPLINE)
            .inputMaplineIndex(inputLines.indexOf(line))
            .stepLineNumber(step.getLineNumber())
            .outputPath(line.getTo())
            .build());
      }
    }

    // Check invoke output
    List<MaplineStep> outputLines = new ArrayList<>(step.getOutputs());
    // Output lines mirror the inputs with the sides swapped: the source is in the step's output
    // model and the target is in the context's output.
    for (MaplineStep line : outputLines) {
      boolean validFromPath = true;

      // If is a set step mapping, doesn't need to check the from path
      if (!((Object) line instanceof SetStep)) {
        // As for input lines, a missing source is recorded as the status's input path, using the
        // empty-path marker.
        if (line.getFrom() == null || line.getFrom().length == 0) {
          statuses.add(StepValidationStatusBuilder.error(
              format(step, "has an invalid output %s with null or empty 'from' path",
                  GloopUIPlugin.getStepTypeLabel(line.getType())))
              .problemId(INVALID_MAPLINE)
              .outputMaplineIndex(outputLines.indexOf(line))
              .stepLineNumber(step.getLineNumber())
              .inputPath(ValidMapStepLinesRule.EMPTY_PATH)
              .build());
          validFromPath = false;

        } else if (!context.isValidModelPath(line.getFrom(),
            step.getOutputModel(false))) {
          // The source is not found in the step's output model, so the target check is skipped.
          validFromPath = false;

          statuses.add(StepValidationStatusBuilder.error(
              format(step, "has an invalid output %s from '%s'",
                  GloopUIPlugin.getStepTypeLabel(line.getType()),
                  String.join(".", line.getFrom())))
              .problemId(INVALID_MAPLINE)
              .outputMaplineIndex(outputLines.indexOf(line))
              .stepLineNumber(step.getLineNumber())
              .inputPath(line.getFrom())
              .build());
        }
      }

      if (!validFromPath) {
        continue;
      }

      // The target must be non-empty and pass the context's output-path check, again with a null
      // filter.
      if (line.getTo() == null || line.getTo().length == 0) {
        statuses.add(StepValidationStatusBuilder.error(
            format(step, "has an invalid output %s with null or empty 'to' path",
                GloopUIPlugin.getStepTypeLabel(line.getType())))
            .problemId(INVALID_MAPLINE)
            .outputMaplineIndex(outputLines.indexOf(line))
            .stepLineNumber(step.getLineNumber())
            .outputPath(ValidMapStepLinesRule.EMPTY_PATH)
            .build());

      } else if (!context.isValidOutputPath(line.getTo(), null)) {

        statuses.add(StepValidationStatusBuilder.error(
            format(step, "has an invalid output %s to '%s'",
                GloopUIPlugin.getStepTypeLabel(line.getType()),
                String.join(".", line.getTo())))
            .problemId(INVALID_MAPLINE)
            .outputMaplineIndex(outputLines.indexOf(line))
            .stepLineNumber(step.getLineNumber())
            .outputPath(line.getTo())
            .build());
      }
    }

    // Empty when every line passed.
    return statuses;
  }

}
