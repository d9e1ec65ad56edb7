/*
 * Quick fix that clears the array path of an iterate step. It finds the step at the marker's step
 * line and sets its inputPath or outputPath property to null through an undoable operation. The
 * constructor flag only picks the label and description text.
 */
package io.toro.coder.gloop.ui.serviceviewer.quickfix;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.IterateStepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.ui.Images;
import io.toro.gloop.resolver.GloopResolver;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.resources.IMarker;

public class ClearArrayPathResolution extends GloopProblemResolution {
  
  private boolean clearInputArray;
  
  public ClearArrayPathResolution(boolean clearInputArray) {
    this.clearInputArray = clearInputArray;
  }

  @Override
  protected void apply(GloopServiceObservable gloopService, GloopProblemAttributes attrs,
      IMarker marker, UndoManager undoManager, GloopResolver gloopResolver) {
    
    // Both a positive step line and one of the two path attributes are required, which guarantees
    // that propertyName below gets a value.
    if (attrs.hasStepLineNumber() && (attrs.hasInputPath() || attrs.hasOutputPath())) {
      GloopUtil.findStepByLine((InvokeableObservable) gloopService, attrs.getStepLineNumber(), -1).ifPresent(step ->{
        if (step instanceof IterateStepObservable) {
          String propertyName = null;;
          if (attrs.hasInputPath()) {
            propertyName = "inputPath";
          }
          // Checked after the input side, so when a marker carries both paths the output path is
          // the one cleared.
          if (attrs.hasOutputPath()) {
            propertyName = "outputPath";
          }
          // Executed through the undo manager rather than applied directly, so the clearing joins
          // the undo history.
          IUndoableOperation op = GloopOperationFactory.createSetProperty(step, propertyName, null);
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
    return clearInputArray? "Clear input array":"Clear output array";
  }

  @Override
  public String getLabel() {
    return clearInputArray? "Clear input array":"Clear output array";
  }

}
