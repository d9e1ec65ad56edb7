/*
 * Quick fix that finds the step a problem marker points to and sets its "async" property to false.
 * The change goes through the undo manager as one operation, so a single undo turns the step back
 * to asynchronous.
 */
package io.toro.coder.gloop.ui.serviceviewer.quickfix;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.ui.Images;
import io.toro.gloop.resolver.GloopResolver;

import org.eclipse.core.resources.IMarker;

public class SetStepSyncResolution extends GloopProblemResolution {

    @Override
    protected void apply(GloopServiceObservable gloopService, GloopProblemAttributes attrs, IMarker marker,
            UndoManager undoManager, GloopResolver gloopResolver) {
        // The step is found by the line number stored in the marker attributes, and the -1
        // argument is passed as given. If no step is on that line, the fix does nothing and
        // reports nothing.
        GloopUtil.findStepByLine(gloopService, attrs.getStepLineNumber(), -1)
            .ifPresent((step) -> {
                undoManager.execute(GloopOperationFactory.createSetProperty(step, "async", false));
            });
    }

    @Override
    protected String getImageName() {
        return Images.EDIT;
    }

    @Override
    public String getDescription() {
        return "Set step as synchronous";
    }

    @Override
    public String getLabel() {
        return "Set synchronous";
    }

}
