/*
 * Quick fix that adds a mapline to the step found at the marker's line, after the user picks the
 * source property in a selection dialog. The marker's input path becomes the mapline target when
 * present, with the dialog showing the step's first context model; otherwise, for invoke steps
 * only, the output path is used with the invoke's output model. The chosen object's path becomes
 * the mapline source, and the mapline is added through an undoable operation run by the undo
 * manager.
 */
package io.toro.coder.gloop.ui.serviceviewer.quickfix;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.serviceviewer.property.GloopObjectSelectionDialog;
import io.toro.coder.ui.Images;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.builder.MaplineStepBuilder;
import io.toro.gloop.service.step.mapline.MaplineStep;

import java.util.List;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class MapPropertyResolution extends GloopProblemResolution {
    @Override
    protected void apply(GloopServiceObservable gloopService, GloopProblemAttributes attrs,
            IMarker marker, UndoManager undoManager, GloopResolver gloopResolver) {
        // The dialog is parented to the active workbench window's shell, which is looked up before
        // the step search even when no dialog ends up being shown.
        Shell dlgShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

        GloopUtil.findStepByLine((InvokeableObservable) gloopService, attrs.getStepLineNumber(), -1)
                .ifPresent(step -> {
                    GloopModelObservable targetModel = null;
                    String[] toPath = null;
                    List<MaplineStepObservable<?>> lines = null;
                    // Input path wins: if both paths are set and non-empty, the output path is
                    // never considered.
                    if (attrs.hasInputPath() && attrs.getInputPath().length > 0) {
                        toPath = attrs.getInputPath();
                        targetModel = GloopUtil
                                .getContextForStep(gloopResolver, step, false)[0];
                        lines = GloopUtil.getInputLines(step);
                    } else if (step instanceof InvokeStepObservable && attrs.hasOutputPath()
                            && attrs.getOutputPath().length > 0) {
                        toPath = attrs.getOutputPath();
                        targetModel = ((InvokeStepObservable) step).getOutputModel();
                        lines = GloopUtil.getOutputLines(step);
                    }

                    // If neither branch matched, all three stay null and the fix does nothing.
                    if (toPath != null && targetModel != null && lines != null) {
                        GloopObjectSelectionDialog dialog = new GloopObjectSelectionDialog(
                                dlgShell, "Select", "Select a property to map", targetModel, null,
                                gloopResolver);
                        // Cancelling the dialog, or confirming with nothing selected, leaves the
                        // service unchanged.
                        if (dialog.open() == Window.OK) {
                            GloopObjectObservable<?> selectedObject = dialog.getSelectedObject();
                            if (selectedObject != null) {
                                String[] path = GloopUtil.getPath(selectedObject, false);

                                // For example, a selected object whose path is {"a", "b"} with a
                                // marker input path of {"x"} gives a mapline from {"a", "b"} to
                                // {"x"}.
                                MaplineStep maplineStep =
                                        MaplineStepBuilder.New().from(path).to(toPath)
                                                .build();

                                IUndoableOperation op = GloopOperationFactory.createAddMaplineStep(
                                        lines,
                                        new MaplineStepObservable(step, maplineStep));
                                // Executing the add through the undo manager lets the user undo
                                // the quick fix.
                                undoManager.execute(op);
                            }
                        }
                    }
                });
    }

    @Override
    protected String getImageName() {
        return Images.MAP_STEP;
    }

    @Override
    public String getDescription() {
        return "Map a property";
    }

    @Override
    public String getLabel() {
        return "Map a property";
    }
}
