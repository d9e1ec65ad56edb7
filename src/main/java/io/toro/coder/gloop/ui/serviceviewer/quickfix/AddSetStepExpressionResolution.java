/*
 * Quick fix that opens the Set-step expression editor for a new Set line built from the problem
 * marker's path. It finds the step at the marker's step line and takes the input path if that is
 * non-empty, otherwise the output path. It wraps a new SetStep holding that path and an empty
 * expression in an observable. Then it hands that observable, with the enclosing step, to
 * EditGloovyScriptHandler in the active workbench shell.
 */
package io.toro.coder.gloop.ui.serviceviewer.quickfix;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.SetStepObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.handlers.EditGloovyScriptHandler;
import io.toro.coder.ui.Images;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.step.set.SetStep;

import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class AddSetStepExpressionResolution extends GloopProblemResolution{

  @Override
  protected void apply(GloopServiceObservable gloopService, GloopProblemAttributes attrs,
      IMarker marker, UndoManager undoManager, GloopResolver gloopResolver) {
    GloopUtil.findStepByLine((InvokeableObservable) gloopService, attrs.getStepLineNumber(), -1).ifPresent(step -> {
      if (step instanceof AbstractContextEditingStepObservable) {
        String[] path = null;
        // Starts true so that a path taken from the input side is edited as an input line, and is
        // cleared only when the output path is used. When the marker carries both non-empty paths,
        // the input path wins.
        boolean inputLine = true;
        if (attrs.hasInputPath() && attrs.getInputPath().length > 0) {
          path = attrs.getInputPath();
        } else if (attrs.hasOutputPath() && attrs.getOutputPath().length > 0) {
          path = attrs.getOutputPath();
          inputLine = false;
        }
        
        if (path!=null && path.length>0) {
          SetStepObservable setStep =
              (SetStepObservable) GloopObservableFactory.make(gloopResolver, step, new SetStep(path, ""));
          Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
          EditGloovyScriptHandler.editSetStepExpression(shell, (AbstractContextEditingStepObservable<?>) step, setStep,
              inputLine, undoManager, gloopResolver);
        }
        
      }
    });

  }

  @Override
  protected String getImageName() {
    return Images.SET_EXPRESSION;
  }

  @Override
  public String getDescription() {
      return "Add Set step expression";
  }

  @Override
  public String getLabel() {
    return "Add Set step expression";
  }

}
