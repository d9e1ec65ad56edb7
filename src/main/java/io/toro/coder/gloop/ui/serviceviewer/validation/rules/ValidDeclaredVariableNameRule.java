/*
 * Reports declared variables of a context-editing step whose names collide with something already
 * in scope. Each declared name is looked up at its target path in the service's input and output
 * models. It is then checked against variables declared by enabled context-editing steps that
 * precede this step, gathered by climbing from the step through its enclosing containers. Those
 * steps are scanned nearest first, and a matching removal in a nearer step excuses one older
 * declaration of the same name. Every collision becomes one error status built by addErrorStatus.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.rules;

import io.toro.coder.gloop.core.util.GloopContextUtil;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.serviceviewer.validation.StepValidationContext;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.StepValidationStatus.StepValidationStatusBuilder;
import io.toro.gloop.object.GloopParent;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.service.GloopService;
import io.toro.gloop.service.step.AbstractGloopStep;
import io.toro.gloop.service.step.Step;
import io.toro.gloop.service.step.block.BlockStep;
import io.toro.gloop.service.step.block.BlockStepType;
import io.toro.gloop.service.step.concurrent.ConcurrentStep;
import io.toro.gloop.service.step.contextediting.AbstractContextEditingStep;
import io.toro.gloop.service.step.contextediting.DeclaredVariable;
import io.toro.gloop.service.step.fork.ForkStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;

public class ValidDeclaredVariableNameRule extends StepValidationRule<AbstractContextEditingStep> {

  /**
   * Problem id set on every status this rule emits, so duplicate-name errors can be told apart
   * from other step problems.
   */
  public static final String DUPLICATED_DECLARED_PROPERTY_NAME =
      "gloopProblem.duplicatedDeclaredPropertyName";

  public ValidDeclaredVariableNameRule() {
    super(AbstractContextEditingStep.class);
  }

  @Override
  protected List<IStatus> validate(AbstractContextEditingStep step,
      StepValidationContext context) {

    List<IStatus> statuses = new ArrayList<>();

    List<DeclaredVariable> declaredVariables = step.getAddedVariables();
    // A step that adds nothing cannot collide, so the service and scope lookups below are skipped
    // and an immutable empty list is returned.
    if (declaredVariables.isEmpty()) {
      return Collections.emptyList();
    }

    GloopService service = GloopUtil.getGloopService(step);
    GloopParent<Step> parentStep = (GloopParent<Step>) step.getParent();
    // Position of the step among its siblings; only siblings before it count as being in scope.
    int index = parentStep.children().indexOf(step);
    List<AbstractContextEditingStep> contextEditingSteps =
        collectContextEditingSteps(new ArrayList<>(), parentStep, index, step);
    // collectContextEditingSteps yields steps top-down, outermost and earliest first. Reversing
    // puts the step nearest above this one first, which the removal handling below relies on: a
    // removal must be seen before the older declaration it cancels.
    Collections.reverse(contextEditingSteps);

    for (DeclaredVariable declaredVar : declaredVariables) {

      // A null path is treated as an empty one, meaning the variables are declared at the top
      // level of the models.
      String[] targetPath = declaredVar.getPath() == null ? new String[0] : declaredVar.getPath();
      String targetPathString =
          (targetPath != null && targetPath.length > 0) ? String.join(".", targetPath) : "";

      List<GloopObject<?>> declaredObjects = new ArrayList<>(declaredVar.getVariables());

      for (GloopObject<?> declaredObject : declaredObjects) {

        // Full dotted path of the declared variable. For example, target ["a","b"] and name "c"
        // give "a.b.c" and propertyPath ["a","b","c"]; with an empty target the result is just
        // "c".
        String propertyPathString =
            (targetPathString.isEmpty() ? "" : (targetPathString + "."))
                + declaredObject.getName();
        String[] propertyPath = propertyPathString.split("\\.");
        GloopModel inputModel = null;
        GloopModel outputModel = null;

        // With a target path, the check runs inside the model found at that path in each of the
        // service's input and output. A side where the path is not found stays null and is
        // skipped. Without a path, the top-level models are used.
        if (targetPath != null && targetPath.length > 0) {

          // Lookup the target model on the input model
          Optional<GloopObject<?>> targetModel =
              GloopContextUtil.findGloopObject(context.getGloopResolver(), service.getInput(),
                  targetPath, 0);
          if (targetModel.isPresent()) {
            inputModel = (GloopModel) targetModel.get();
          }

          // Lookup the target model on the output model
          targetModel = GloopContextUtil
              .findGloopObject(context.getGloopResolver(), service.getOutput(), targetPath, 0);
          if (targetModel.isPresent()) {
            outputModel = (GloopModel) targetModel.get();
          }
        } else {
          inputModel = service.getInput();
          outputModel = service.getOutput();
        }

        // Only the declared name is looked up, one level deep in the chosen model, so a same-named
        // property nested further down is not reported.
        if (inputModel != null) {
          // Check duplicate in the target input model
          Optional<GloopObject<?>> testDeclaredObject = GloopContextUtil
              .findGloopObject(context.getGloopResolver(), inputModel,
                  new String[] {declaredObject.getName()}, 0);
          if (testDeclaredObject.isPresent()) {
            addErrorStatus(statuses, step,
                String.format("'%s' already exists in the input model", propertyPathString),
                targetPath, declaredObject.getName());
          }
        }

        if (outputModel != null) {
          // Check duplicate in the target output model
          Optional<GloopObject<?>> testDeclaredObject = GloopContextUtil
              .findGloopObject(context.getGloopResolver(), outputModel,
                  new String[] {declaredObject.getName()}, 0);
          if (testDeclaredObject.isPresent()) {
            addErrorStatus(statuses, step,
                String.format("'%s' already exists in the output model", propertyPathString),
                targetPath, declaredObject.getName());
          }
        }

        // Cache the unloaded path
        String[] unloadedPath = null;

        // Walks earlier steps nearest first. unloadedPath carries a matching removal forward until
        // a matching declaration consumes it.
        for (AbstractContextEditingStep contextEditingStep : contextEditingSteps) {

          // If the previous step removed this variable, ignore the duplicate check.
          for (String[] removedPath : contextEditingStep.getRemovedVariables()) {
            // A removal applies when GloopUtil.isSubPath relates the target path to the removed
            // path, or when it equals the full property path, e.g. removing ["a","b","c"] in the
            // "a.b.c" example. A step's removals are read before its additions, so a step that
            // removes and re-adds the name excuses its own addition.
            if (GloopUtil.isSubPath(targetPath, removedPath)
                || Arrays.equals(propertyPath, removedPath)) {
              // Only the last matching removal is kept; the code below only tests whether one is
              // pending.
              unloadedPath = removedPath;
            }
          }

          for (DeclaredVariable prevDeclaredVar : contextEditingStep.getAddedVariables()) {

            String[] prevTargetPath =
                prevDeclaredVar.getPath() == null ? new String[0] : prevDeclaredVar.getPath();

            // Same target path: a collision exists when any variable of the earlier declaration
            // has the same name.
            if (Arrays.equals(targetPath, prevTargetPath)) {
              if (prevDeclaredVar.getVariables().stream().map(GloopObject::getName)
                  .anyMatch(declaredObject.getName()::equals)) {
                // If the previous step removed this variable, ignore the duplicate check.
                if (unloadedPath == null) {
                  addErrorStatus(statuses, step,
                      String.format("'%s' already exists in step at line %s", propertyPathString,
                          contextEditingStep.getLineNumber()),
                      targetPath, declaredObject.getName());
                } else {
                  // Consumes the pending removal so it excuses just this one older declaration; a
                  // still older declaration of the name is reported unless another removal is seen
                  // in between.
                  unloadedPath = null;
                }
              }

            } else if (GloopUtil.isSubPath(prevTargetPath, targetPath)) {

              // Here the earlier declaration's target is treated as leading into this one, and
              // subPath holds the remaining segments. For example, earlier target ["a"] and this
              // target ["a","b","c"] give subPath ["b","c"].
              String[] subPath = Arrays.copyOfRange(targetPath, prevTargetPath.length,
                  targetPath.length);

              for (GloopObject<?> gloopObject : prevDeclaredVar.getVariables()) {
                // Only a model named like the first remaining segment can hold the new variable.
                // The break below stops the scan at the first such model, whether or not a
                // collision is found in it.
                if (gloopObject instanceof GloopModel
                    && Objects.equals(gloopObject.getName(), subPath[0])) {
                  GloopModel gloopModel = (GloopModel) gloopObject;

                  // Path searched inside that model, e.g. ["b","c","x"] when the declared name is
                  // "x". The lookup passes 1 rather than 0 as its last argument, unlike the
                  // lookups above.
                  String[] path = Arrays.copyOf(subPath, subPath.length + 1);
                  path[subPath.length] = declaredObject.getName();
                  if (GloopContextUtil
                      .findGloopObject(context.getGloopResolver(), gloopModel, path, 1)
                      .isPresent()) {

                    // If the previous step removed this variable, ignore the duplicate check.
                    if (unloadedPath == null) {
                      addErrorStatus(statuses, step,
                          String.format("'%s' already exists in step at line %s",
                              propertyPathString, contextEditingStep.getLineNumber()),
                          targetPath, declaredObject.getName());
                    } else {
                      // Same one-shot consumption of a pending removal as for same-path
                      // declarations.
                      unloadedPath = null;
                    }
                  }
                  break;
                }
              }
            }
          }
        }
      }
    }

    return statuses;
  }

  /**
   * Adds one error status whose message is prefixed through the inherited format. It carries the
   * step's line number, the target path as output path and the colliding name.
   */
  private void addErrorStatus(List<IStatus> statuses, AbstractContextEditingStep step,
      String message, String[] targetPath, String propertyName) {
    statuses.add(StepValidationStatusBuilder.error(
        format(step, "has a duplicated declared property name, %s", message))
        .stepLineNumber(step.getLineNumber())
        .outputPath(targetPath)
        .propertyName(propertyName)
        .problemId(DUPLICATED_DECLARED_PROPERTY_NAME)
        .build());
  }

  /**
   * Collects the enabled context-editing steps before position index in parentStep, then climbs to
   * each enclosing container in turn. Each level's earlier steps are prepended, so the result
   * reads top-down. step is the child or container the climb came from; it is used to find its
   * position in block sections.
   */
  private List<AbstractContextEditingStep> collectContextEditingSteps(
      List<AbstractContextEditingStep> steps,
      GloopParent<Step> parentStep, int index, Object step) {

    if (parentStep != null) {
      // Fork steps and synchronous concurrent steps contribute none of their own children. The
      // climb goes straight to their parent, with the index just past the container.
      if (parentStep instanceof ForkStep ||
          (parentStep instanceof ConcurrentStep && !((ConcurrentStep) parentStep).isAsync())) {
        GloopParent<Step> nextParent = (GloopParent<Step>) parentStep.getParent();
        // The +1 makes the scope in the outer level run through the container's own position.
        index = nextParent.children().indexOf(parentStep) + 1;
        return collectContextEditingSteps(steps, nextParent, index, parentStep);
      } else if (parentStep instanceof BlockStep) {
        BlockStep blockStep = (BlockStep) parentStep;
        // In a block whose type is not BLOCK, the section holding the step (try, catch or finally)
        // supplies both the list to read and the step's position in it. A BLOCK-type block keeps
        // its own children and the given index.
        if (blockStep.getBlockType() != BlockStepType.BLOCK) {
          if (blockStep.getTryChildren().contains(step)) {
            parentStep = blockStep.getBlockStepChild();
            index = blockStep.getTryChildren().indexOf(step);
          } else if (blockStep.getCatchChildren().contains(step)) {
            parentStep = blockStep.getCatchStepChild();
            index = blockStep.getCatchChildren().indexOf(step);
          } else if (blockStep.getFinallyChildren().contains(step)) {
            parentStep = blockStep.getFinallyStepChild();
            index = blockStep.getFinallyChildren().indexOf(step);
          }
        }
      }

      // Disabled steps and steps that do not edit the context are dropped. subList(0, index) keeps
      // only positions before index, so index 0 adds nothing.
      List<AbstractContextEditingStep> abstractContextEditingSteps = parentStep.children()
          .subList(0, index)
          .stream()
          .filter(AbstractContextEditingStep.class::isInstance)
          .map(AbstractContextEditingStep.class::cast)
          .filter(AbstractGloopStep::isEnabled)
          .collect(Collectors.toList());
      // Inserting at the front keeps outer levels ahead of inner ones.
      steps.addAll(0, abstractContextEditingSteps);

      // Recursion ends at a container with no parent, and the accumulated list is returned.
      if (parentStep.getParent() != null) {
        GloopParent<Step> nextParent = (GloopParent<Step>) parentStep.getParent();
        index = nextParent.children().indexOf(parentStep) + 1;
        return collectContextEditingSteps(steps, nextParent, index, parentStep);
      }
    }
    return steps;
  }

}
