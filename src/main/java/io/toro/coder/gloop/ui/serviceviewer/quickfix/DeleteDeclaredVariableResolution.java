/*
 * Quick fix that removes declared variables from a context-editing step. It finds the step at the
 * marker's step line, normalises the marker's output path and looks for the first
 * declared-variable group whose target path equals it. With a property name, only the first
 * variable of that name in the group is deleted. Without one, every variable in the group is
 * deleted. Each deletion goes through the undo manager.
 */
package io.toro.coder.gloop.ui.serviceviewer.quickfix;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.DeclaredVariableObservable;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.ui.Images;
import io.toro.gloop.resolver.GloopResolver;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.resources.IMarker;

public class DeleteDeclaredVariableResolution extends GloopProblemResolution {

  @Override
  protected void apply(GloopServiceObservable gloopService, GloopProblemAttributes attrs,
      IMarker marker, UndoManager undoManager, GloopResolver gloopResolver) {
    if (attrs.hasStepLineNumber() && attrs.hasOutputPath()) {
      GloopUtil.findStepByLine((InvokeableObservable) gloopService, attrs.getStepLineNumber(), -1).ifPresent(step -> {
        if (step instanceof AbstractContextEditingStepObservable) {
          AbstractContextEditingStepObservable<?> contextStep =
              (AbstractContextEditingStepObservable<?>) step;
          String[] invalidPath = getTargetModelPath(attrs.getOutputPath());
          // The break below means only the first matching group is handled, even if later groups
          // have the same target path.
          for (DeclaredVariableObservable declaredVariable : contextStep.getDeclaredVariables()) {
            String[] path = declaredVariable.getTargetPath();
            // A null or empty target path is compared as an empty array, so it can match the
            // normalised root path that getTargetModelPath returns.
            if (ArrayUtils.isEmpty(path)) {
              path = new String[0];
            }
            if (Arrays.equals(path, invalidPath)) {
              if (attrs.hasPropertyName()) {
                String propertyName = attrs.getPropertyName();
                declaredVariable.getVariables().stream()
                    .filter(object -> Objects.equals(propertyName, object.getName())).findFirst()
                    .ifPresent(gloopObject -> {
                      IUndoableOperation op = GloopOperationFactory.createDeleteDeclaredGloopObject(
                          contextStep, Collections.singletonList(gloopObject));
                      undoManager.execute(op);
                    });
              } else {
                IUndoableOperation op = GloopOperationFactory.createDeleteDeclaredGloopObject(
                    contextStep, declaredVariable.getVariables());
                undoManager.execute(op);
              }
              break;
            }
          }
        }
      });
    }
  }

  @Override
  protected String getImageName() {
    return Images.DELETE;
  }

  @Override
  public String getDescription() {
    return "Delete the declared property";
  }

  @Override
  public String getLabel() {
    return "Delete the declared property";
  }

  /**
   * Maps a marker path to the form used for comparison. Null, and the single empty segment that
   * splitting an empty attribute string yields, both become an empty array. Any other path, for
   * example {"a","b"}, is returned unchanged.
   */
  private String[] getTargetModelPath(String[] path) {
    if (path != null
        && (path.length != 1 || !StringUtils.isEmpty(path[0]))) {
      return path;
    }
    return new String[0];
  }

}
