/*
 * Quick fix that opens the expression editor for an existing Set line. It finds the
 * context-editing step at the marker's step line and picks the input or output line list by which
 * mapline index the marker carries. If the line at that index is a Set step, it passes that line,
 * with the step, to EditGloovyScriptHandler in the active workbench shell.
 */
package io.toro.coder.gloop.ui.serviceviewer.quickfix;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.SetStepObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.handlers.EditGloovyScriptHandler;
import io.toro.coder.ui.Images;
import io.toro.gloop.resolver.GloopResolver;

import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class EditSetStepExpressionResolution extends GloopProblemResolution{

  @Override
  protected void apply(GloopServiceObservable gloopService, GloopProblemAttributes attrs,
      IMarker marker, UndoManager undoManager, GloopResolver gloopResolver) {
    GloopUtil.findStepByLine((InvokeableObservable) gloopService, attrs.getStepLineNumber(), -1).ifPresent(step -> {
      if (step instanceof AbstractContextEditingStepObservable) {
        List<MaplineStepObservable<?>> lines = null;
        int index = -1;
        // Set to true only when the input index is used. The input index takes precedence if the
        // marker carries both.
        boolean inputLine = false;
        if (attrs.hasInputMaplineIndex()) {
          lines = GloopUtil.getInputLines(step);
          index = attrs.getInputMaplineIndex();
          inputLine = true;
        } else if (attrs.hasOutputMaplineIndex()) {
          lines = GloopUtil.getOutputLines(step);
          index = attrs.getOutputMaplineIndex();
        }
        // lines stays null when the marker has neither index, so nothing opens. The size check
        // skips indices past the end, and lines of any kind other than a Set step at that index
        // are left alone.
        if (lines != null && index < lines.size()) {
          MaplineStepObservable<?> line = lines.get(index);
          if (line instanceof SetStepObservable) {
            Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            EditGloovyScriptHandler.editSetStepExpression(shell,
                (AbstractContextEditingStepObservable<?>) step, (SetStepObservable) line,
                inputLine, undoManager, gloopResolver);
          }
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
      return "Edit Set step expression";
  }

  @Override
  public String getLabel() {
    return "Edit Set step expression";
  }

}
