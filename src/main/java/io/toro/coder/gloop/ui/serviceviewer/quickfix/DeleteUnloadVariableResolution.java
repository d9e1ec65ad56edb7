/*
 * Quick fix for a removed-variable problem. It finds the context-editing step at the marker's step
 * line and runs a reload-property operation for the marker's output path against that step's list
 * of removed variables. The operation goes through the undo manager, so it can be undone.
 */
package io.toro.coder.gloop.ui.serviceviewer.quickfix;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.ui.Images;
import io.toro.gloop.resolver.GloopResolver;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.resources.IMarker;

public class DeleteUnloadVariableResolution extends GloopProblemResolution {

  @Override
  protected void apply(GloopServiceObservable gloopService, GloopProblemAttributes attrs,
      IMarker marker, UndoManager undoManager, GloopResolver gloopResolver) {
    // A positive step line and an output path are both needed. The output path, already split on
    // dots, is passed unchanged as the property to reload, and steps of other kinds are left
    // untouched.
    if (attrs.hasStepLineNumber() && attrs.hasOutputPath()) {
      GloopUtil.findStepByLine((InvokeableObservable) gloopService, attrs.getStepLineNumber(), -1).ifPresent(step -> {
        if (step instanceof AbstractContextEditingStepObservable) {
          AbstractContextEditingStepObservable<?> contextStep =
              (AbstractContextEditingStepObservable<?>) step;
          String[] invalidPath = attrs.getOutputPath();
          IUndoableOperation op = GloopOperationFactory.createReloadProperty(contextStep.getRemovedVariables(), invalidPath);
          undoManager.execute(op);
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
    return "Delete unload property";
  }

  @Override
  public String getLabel() {
    return "Delete unload property";
  }

}
