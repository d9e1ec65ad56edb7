/*
 * Offers a quick fix that sets the input or output array of an iterate step to a property the user
 * chooses. The constructor flag fixes which side an instance edits, and with it the dialog, the
 * half of the step context browsed and the property written. apply finds the step at the marker's
 * line and opens the matching array selection dialog for iterate steps only. Confirming a
 * selection writes the element's path as one undoable operation.
 */
package io.toro.coder.gloop.ui.serviceviewer.quickfix;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.IterateStepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.serviceviewer.property.GloopObjectSelectionDialog;
import io.toro.coder.ui.Images;
import io.toro.gloop.resolver.GloopResolver;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;

public class SetArrayPathResolution extends GloopProblemResolution {
    /**
     * True edits inputPath using the input side of the step context; false edits outputPath using
     * the output side.
     */
    private boolean setInputArray;
    
    public SetArrayPathResolution(boolean setInputArray) {
        this.setInputArray = setInputArray;
    }

    @Override
    protected void apply(GloopServiceObservable gloopService, GloopProblemAttributes attrs, IMarker marker,
            UndoManager undoManager, GloopResolver gloopResolver) {
        if (attrs.hasStepLineNumber()) {
            GloopUtil.findStepByLine((InvokeableObservable) gloopService, attrs.getStepLineNumber(), -1)
                .ifPresent(step -> {
                    if (step instanceof IterateStepObservable) {
                        // context[0] is browsed for input arrays and context[1] for output arrays.
                        GloopModelObservable[] context = GloopUtil.getContextForStep(gloopResolver, step, false);
                        
                        String propertyName;
                        GloopObjectSelectionDialog dlg;
                        if (setInputArray) {
                            propertyName = "inputPath";
                            dlg = GloopObjectSelectionDialog.makeSelectArrayInputDialog(PlatformUI.getWorkbench()
                                    .getActiveWorkbenchWindow().getShell(), context[0], null, gloopResolver);
                        } else {
                            propertyName = "outputPath";
                            dlg = GloopObjectSelectionDialog.makeSelectArrayOutputDialog(
                                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                    context[1], null, gloopResolver);
                        }
                        // A cancelled dialog or a "none" selection leaves the step unchanged.
                        if (dlg.open() == Window.OK && !dlg.isNoneSelected()) {
                            undoManager.execute(GloopOperationFactory.createSetProperty(step,
                                    propertyName, GloopUtil.getPath(dlg.getSelectedObject(), false)));
                        }
                    }
                });
        }
    }


    /**
     * The text depends on the flag, so instances built for each side show their own label.
     */
    public String getDescription() {
        return setInputArray ? "Set input array" : "Set output array";
    }
    
    public String getLabel() {
        return getDescription();
    }

    @Override
    protected String getImageName() { 
        return Images.EDIT;
    }
}
