/*
 * Quick fix that deletes a map or set line from a step, addressed by its position among the step's
 * input lines or output lines. It finds the step at the marker's step line. For each index the
 * marker carries, it deletes the line at that index through an undoable operation.
 */
package io.toro.coder.gloop.ui.serviceviewer.quickfix;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.ui.Images;
import io.toro.gloop.resolver.GloopResolver;

import java.util.List;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.resources.IMarker;

public class DeleteMaplineResolution extends GloopProblemResolution {

  @Override
  protected void apply(GloopServiceObservable gloopService, GloopProblemAttributes attrs,
      IMarker marker, UndoManager undoManager, GloopResolver gloopResolver) {
    // A positive step line and at least one non-negative mapline index are required. When both
    // indices are present, one input line and one output line are deleted in the same run.
    if (attrs.hasStepLineNumber() && (attrs.hasInputMaplineIndex() || attrs.hasOutputMaplineIndex())) {
      
      GloopUtil.findStepByLine((InvokeableObservable) gloopService, attrs.getStepLineNumber(), -1).ifPresent(step ->{
        if (attrs.hasInputMaplineIndex()) {
          int index = attrs.getInputMaplineIndex();
          List<MaplineStepObservable<?>> lines = GloopUtil.getInputLines(step);
          // Indices past the end are skipped; for example, index 3 with only three input lines
          // deletes nothing.
          if (index < lines.size()) {
            IUndoableOperation op = GloopOperationFactory.createDeleteMaplineStep(lines.get(index));
            undoManager.execute(op);
          }
        }
        if (attrs.hasOutputMaplineIndex()) {
          int index = attrs.getOutputMaplineIndex();
          List<MaplineStepObservable<?>> lines = GloopUtil.getOutputLines(step);
          if (index < lines.size()) {
            IUndoableOperation op = GloopOperationFactory.createDeleteMaplineStep(lines.get(index));
            undoManager.execute(op);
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
    return "Delete map/set line in step.";
  }

  @Override
  public String getLabel() {
    return "Delete map/set line";
  }

}
