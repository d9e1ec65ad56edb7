/*
 * Flags declared variables of a context-editing step whose target path is unusable. The path must
 * pass the context's output-path check with a model-only filter. The model found there in the
 * context's output must also allow extra properties. Declarations without a target path are
 * top-level and skipped. The extra-properties error also records, via isReference, whether the
 * model comes from a reference.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.rules;

import io.toro.coder.gloop.core.util.GloopContextUtil;
import io.toro.coder.gloop.ui.serviceviewer.validation.StepValidationContext;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.StepValidationStatus.StepValidationStatusBuilder;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.service.step.contextediting.AbstractContextEditingStep;
import io.toro.gloop.service.step.contextediting.DeclaredVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.core.runtime.IStatus;

public class ValidDeclaredVariablePathRule extends StepValidationRule<AbstractContextEditingStep> {

  public static final String INVALID_DECLARED_PROPERTY_PATH =
      "gloopProblem.invalidDeclaredPropertyPath";
  public static final String INVALID_DECLARED_PROPERTY_PARENT_NOT_ALLOW_EXTRA_PROP =
      "gloopProblem.invalidDeclaredPropertyParentNotAllowExtraProp";

  public ValidDeclaredVariablePathRule() {
    super(AbstractContextEditingStep.class);
  }

  @Override
  protected List<IStatus> validate(AbstractContextEditingStep step,
      StepValidationContext context) {

    List<IStatus> statuses = new ArrayList<>();

    ArrayList<DeclaredVariable> declaredVariables = new ArrayList<>(step.getAddedVariables());

    for (DeclaredVariable declaredVariable : declaredVariables) {

      String[] path = declaredVariable.getPath();
      // A null or empty path means the top level, which has nothing to check here.
      if (path == null || path.length <= 0) {
        continue;
      }

      // The filter passed only accepts GloopModel instances.
      if (!context
          .isValidOutputPath(path, GloopModel.class::isInstance)) {
        statuses.add(StepValidationStatusBuilder.error(
            format(step, "has an invalid declared property path '%s', it doesn't exist",
                String.join(".", path)))
            .problemId(INVALID_DECLARED_PROPERTY_PATH)
            .outputPath(path)
            .stepLineNumber(step.getLineNumber())
            .build());
      }

      // Resolved against the context's output; a missing path or a non-model result skips the
      // extra-properties check.
      Optional<GloopObject<?>> targetModel = GloopContextUtil
          .findGloopObject(context.getGloopResolver(), context.getOutput(),
              declaredVariable.getPath(), 0);
      if (targetModel.isPresent()) {
        if (targetModel.get() instanceof GloopModel) {
          GloopModel model = (GloopModel) targetModel.get();
          if (!model.getAllowExtraProperties()) {
            statuses.add(StepValidationStatusBuilder.error(
                format(step, "has an invalid declared property, " +
                    "model '%s' doesn't allow extra properties", String.join(".", path)))
                .stepLineNumber(step.getLineNumber())
                .problemId(INVALID_DECLARED_PROPERTY_PARENT_NOT_ALLOW_EXTRA_PROP)
                .outputPath(path)
                .reference(isReference(model))
                .build());
          }
        }
      }
    }

    return statuses;
  }

  /**
   * True when the model is a reference, or when its parent is a loaded reference whose referenced
   * model has a property of this model's name. Otherwise the parent is tested recursively. The
   * climb stops at a model without a parent, so a top-level non-reference gives false.
   */
  private boolean isReference(GloopModel model) {

    if (model.isReference()) {
      return true;
    }

    // The parent is cast to GloopModel, so every ancestor on this climb is expected to be a model.
    GloopModel parent = (GloopModel) model.getParent();
    if (parent == null) {
      return false;
    }

    if (parent.isReference() && parent.isReferenceModelLoaded()
        && parent.getReferenceModel().hasProperty(model.getName())) {
      return true;

    } else if (isReference(parent)) {
      return true;
    }

    return false;
  }

}
