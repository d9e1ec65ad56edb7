/*
 * Checks the literal expressions of Set lines in an invoke step's input and output mappings
 * against the type and constraints of the property each line writes to. The static
 * validateSetStepExpression walks the lines, resolves each target path in a model, and appends an
 * error status for every expression rejected by the per-type check. It is also reused by the
 * map-step rule. Messages come from ValidationUtil helpers; a null message means the value is
 * accepted.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.rules;

import io.toro.coder.gloop.core.util.GloopContextUtil;
import io.toro.coder.gloop.ui.serviceviewer.validation.StepValidationContext;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.StepValidationStatus.StepValidationStatusBuilder;
import io.toro.coder.ui.util.ValidationUtil;
import io.toro.gloop.object.property.GloopBoolean;
import io.toro.gloop.object.property.GloopChar;
import io.toro.gloop.object.property.GloopChoicesObject;
import io.toro.gloop.object.property.GloopDate;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopNumber;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopString;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.step.contextediting.AbstractContextEditingStep;
import io.toro.gloop.service.step.invoke.InvokeStep;
import io.toro.gloop.service.step.mapline.MaplineStep;
import io.toro.gloop.service.step.set.SetStep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.eclipse.core.runtime.IStatus;

/**
 * Validates the {@link SetStep} expression that are mapped.
 */
public class ValidInvokeStepSetStepExpressionRule extends StepValidationRule<InvokeStep>{

	/**
	 * The first %s receives the dotted target path and the second receives the validator's
	 * message.
	 */
	private static final String ERROR_MESSAGE = "has an invalid Set step expression at '%s'. %s";

	public static final String INVALID_SET_STEP_EXPRESSION = "gloopProblem.invalidSetStepExpression";


	public ValidInvokeStepSetStepExpressionRule() {
		super(InvokeStep.class);
	}

	@Override
	protected List<IStatus> validate(InvokeStep step, StepValidationContext context) {

		List<IStatus> statuses = new ArrayList<IStatus>();

		// Input lines are resolved against the step's own input model. Output lines are resolved
		// against the surrounding context's output. Both calls append to the same list, so input
		// errors come first.
		ValidInvokeStepSetStepExpressionRule.validateSetStepExpression(new ArrayList(step.getInputs()), statuses, step, context.getGloopResolver(), step.getInputModel(false), true);

		ValidInvokeStepSetStepExpressionRule.validateSetStepExpression(new ArrayList(step.getOutputs()), statuses, step, context.getGloopResolver(), context.getOutput(), false);

		return statuses;

	}


	/**
	 * Only SetStep lines with a non-empty target path are examined. Lines whose target cannot be
	 * found in the model add nothing. The inputLine flag decides whether the reported index is an
	 * input or an output mapline index.
	 */
	public static void validateSetStepExpression(List<MaplineStep> lines, List<IStatus> statuses, AbstractContextEditingStep step, GloopResolver gloopResolver, GloopModel model, boolean inputLine) {

		for (MaplineStep line : lines) {

			String[] toPath = line.getTo();

			if (line instanceof SetStep && toPath != null && toPath.length > 0) {

				String msg;

				SetStep setStep = (SetStep) line;

				// Set lines marked for evaluation are skipped entirely and never produce a status.
				if (setStep.isEvaluate())
					continue;

				Optional<GloopObject<?>> match = GloopContextUtil.findGloopObject(gloopResolver, model, toPath, 0);

				if (match.isPresent()) {

					GloopObject<?> gloopObject = match.get();

					msg = validateSetStepExpression(gloopObject, setStep.getExpression());

					if (msg == null)
						continue;

					// The index is the position of the line in the given list, so the status can
					// point the editor at that mapline.
					int index = lines.indexOf(line);

					StepValidationStatusBuilder statusBuilder = StepValidationStatusBuilder.error(format(step, ERROR_MESSAGE, String.join(".", toPath), msg))
							.problemId(INVALID_SET_STEP_EXPRESSION)
							.stepLineNumber(step.getLineNumber());

					if (inputLine)
						statusBuilder.inputMaplineIndex(index);
					else
						statusBuilder.outputMaplineIndex(index);

					statuses.add(statusBuilder.build());
				}
			}
		}
	}

	/**
	 * The type check runs first and picks at most one validator, by the property's class. Then, if
	 * no message was produced yet, choice properties are checked. Properties matching none of the
	 * types and having no restricting choices return null.
	 */
	private static String validateSetStepExpression(GloopObject<?> gloopObject, String expression) {

		String msg = null;

		if (gloopObject instanceof GloopNumber){
			GloopNumber<?> gloopNumber = (GloopNumber<?>)gloopObject;
			msg = ValidationUtil.validateNumber(expression, gloopNumber.getTypeClass(), gloopNumber.getMin(), gloopNumber.getMax(), gloopNumber.isAllowNull());
		}
		else if (gloopObject instanceof GloopChar){
			GloopChar gloopChar = (GloopChar)gloopObject;
			msg = ValidationUtil.validateChar(expression, gloopChar.getMin(), gloopChar.getMax());
		}
		else if (gloopObject instanceof GloopDate){
			GloopDate gloopDate = (GloopDate)gloopObject;
			msg = io.toro.coder.gloop.ui.util.ValidationUtil.validateDate(gloopDate, expression);
		}
		else if (gloopObject instanceof GloopBoolean){
			msg = ValidationUtil.validateBoolean(expression);
		}
		else if (gloopObject instanceof GloopString){
			GloopString gloopString = (GloopString)gloopObject;
			msg = io.toro.coder.gloop.ui.util.ValidationUtil.validateString(expression, gloopString.getMinLength(), gloopString.getMaxLength());
		}

		// The choice check runs only after the type check passed, or when no type check applied,
		// so a type error is never replaced by a choice error.
		if (msg == null && gloopObject instanceof GloopChoicesObject){

			GloopChoicesObject<?> gloopChoices = (GloopChoicesObject<?>) gloopObject;

			// Choices restrict values only when at least one choice exists and other values are
			// disallowed.
			if (!gloopChoices.getChoices().isEmpty() && !gloopChoices.isAllowOtherValues()){

				try {

					Object value = gloopChoices.parseVal(expression);

					// An expression that parses to null is accepted outright.
					if (value == null){
						return null;
					}
					else if (gloopChoices.isArray() && value instanceof Collection){
						Collection<?> arrayOfValues = (Collection<?>) value;
						for (Object obj : arrayOfValues) {
							msg = validateChoice(obj, gloopChoices);
							if (msg != null)
								break;
						}

					}
					else {
						msg = validateChoice(value, gloopChoices);
					}

				} catch (Exception e) {
					// an expression that cannot be parsed is not reported as an invalid choice
				}

			}

		}

		return msg;

	}

	private static String validateChoice(Object value, GloopChoicesObject<?> gloopChoicesObject) {
		// Membership relies on the parsed value's equals, so the value must have the same type as
		// the stored choices.
		if (!gloopChoicesObject.getChoices().contains(value))
			return "Not a valid choice";
		return null;
	}

}
