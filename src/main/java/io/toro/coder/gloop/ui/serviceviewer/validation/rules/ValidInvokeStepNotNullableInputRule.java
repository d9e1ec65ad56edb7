package io.toro.coder.gloop.ui.serviceviewer.validation.rules;

import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.serviceviewer.validation.StepValidationContext;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.StepValidationStatus.StepValidationStatusBuilder;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.step.invoke.InvokeStep;
import io.toro.gloop.service.step.mapline.MaplineStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * Validation rule that checks that every not nullable input property without a default value is set or mapped
 */
public class ValidInvokeStepNotNullableInputRule extends StepValidationRule<InvokeStep>{

	public static final String NOT_MAPPED_NOT_NULLABLE_INVOKE_STEP_INPUT = "gloopProblem.notMappedNotNullableInvokeStepInput";

	public ValidInvokeStepNotNullableInputRule() {
		super(InvokeStep.class);
	}

	@Override
	protected List<IStatus> validate(InvokeStep step, StepValidationContext validationContext) {

		List<IStatus> statuses = new ArrayList<IStatus>();

		List<MaplineStep> inputLines = new ArrayList<MaplineStep>(step.getInputs());

		GloopModel model = step.getInputModel(false);

		List<GloopObject<?>> notNullableObjects = new ArrayList<>();
		this.collectNotNullableObjects(validationContext.getGloopResolver(), model, new ArrayList<>(), notNullableObjects);

		// Nothing is required, so no mapline matching is done.
		if (notNullableObjects.isEmpty())
			return statuses;

		boolean mapped;

		for (GloopObject<?> gloopObject : notNullableObjects) {

			mapped = false;

			// Splits the dotted path name and drops its first segment before comparing with
			// mapline targets, e.g. "x.y.z" becomes ["y","z"].
			String[] path = gloopObject.getPathName().split("\\.");
			path = Arrays.copyOfRange(path, 1, path.length);

			for (MaplineStep line : inputLines) {

				// A model also counts as mapped when the reverse isSubPath check holds, so both
				// argument orders are tried for models and only the first for other properties.
				if (GloopUtil.isSubPath(line.getTo(), path) || (gloopObject instanceof GloopModel && GloopUtil.isSubPath(path, line.getTo()))) {
					mapped = true;
					break;
				}

			}

			if (!mapped) {

				statuses.add(StepValidationStatusBuilder.error(this.format(step, "has an input property '%s' that is not nullable and is not set or mapped", String.join(".", path)))
						.stepLineNumber(step.getLineNumber())
						.inputPath(path)
						.problemId(NOT_MAPPED_NOT_NULLABLE_INVOKE_STEP_INPUT)
						.build());
			}

		}

		return statuses;
	}

	// Collects all objects that are not nullable and have no default value, resolving each reference once per branch
	private void collectNotNullableObjects(GloopResolver gloopResolver, GloopModel model, List<String> loadedReferences, List<GloopObject<?>> matches){

		// A reference already seen on this branch is neither resolved nor recorded again; a model
		// whose reference model is already loaded is not resolved either.
		if (model.isReference() && !loadedReferences.contains(model.getReference())){
			if (!model.isReferenceModelLoaded())
				model.resolveModel(gloopResolver);
			loadedReferences.add(model.getReference());
		}

		// Loops over a copy of the children rather than the live list.
		for (GloopObject<?> child : new ArrayList<>(model.children())) {

			if (!child.isAllowNull() && child.getDefaultValue() == null)
				matches.add(child);

			// Each child gets its own copy of the seen references, so references recorded in one
			// sibling's subtree do not affect another's.
			if (child instanceof GloopModel)
				this.collectNotNullableObjects(gloopResolver, (GloopModel) child, new ArrayList<>(loadedReferences), matches);

		}
	}

}
