/*
 * Quick fix that deletes the step a problem marker points at. When the marker attributes carry a
 * step line number, it looks up the step at that line in the service and removes it through an
 * undoable delete operation. Its label doubles as its description, and it uses the delete image.
 */
package io.toro.coder.gloop.ui.serviceviewer.quickfix;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.GloopMessages;
import io.toro.gloop.resolver.GloopResolver;

import java.util.function.Consumer;

import org.eclipse.core.resources.IMarker;

public class DeleteStepResolution extends GloopProblemResolution {
    
    @Override
    protected void apply(final GloopServiceObservable gloopService, final GloopProblemAttributes attrs, final IMarker marker, final UndoManager undoManager, final GloopResolver gloopResolver) {
        boolean _hasStepLineNumber = attrs.hasStepLineNumber();
        if (_hasStepLineNumber) {
            final Consumer<StepObservable<?>> _function = (StepObservable<?> it) -> {
                // Running the delete through the undo manager, instead of changing the model
                // directly, lets the user undo the fix.
                undoManager.execute(GloopOperationFactory.createDeleteStep(it));
            };
            // If no step matches the line, the Optional is empty and nothing is deleted.
            GloopUtil.findStepByLine(((InvokeableObservable) gloopService), attrs.getStepLineNumber(), (-1)).ifPresent(_function);
        }
    }
    
    @Override
    protected String getImageName() {
        return "delete";
    }
    
    @Override
    public String getDescription() {
        return this.getLabel();
    }
    
    @Override
    public String getLabel() {
        return GloopMessages.deleteStep();
    }
}
