/*
 * Quick fix that points one broken mapping line of a step at a property the user picks. It finds
 * the step at the marker's line and uses the problem attributes to choose the input or output
 * mapping list, the line index, and the model to browse. It then opens a selection dialog over
 * that model and writes the chosen path into the line's "from" or "to" property. All edits are
 * collected into one batch operation and run through the undo manager.
 */
package io.toro.coder.gloop.ui.serviceviewer.quickfix;

import io.toro.coder.core.operation.BatchOperation;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopContextUtil;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.handlers.EditGloovyScriptHandler;
import io.toro.coder.gloop.ui.serviceviewer.property.GloopObjectSelectionDialog;
import io.toro.coder.ui.Images;
import io.toro.gloop.resolver.GloopResolver;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ReassignMapLineResolution extends GloopProblemResolution {

    @Override
    protected void apply(GloopServiceObservable gloopService, GloopProblemAttributes attrs, IMarker marker,
            UndoManager undoManager, GloopResolver gloopResolver) {
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        // When no step matches the marker's line, the lambda never runs and the fix does nothing.
        GloopUtil.findStepByLine((InvokeableObservable) gloopService, attrs.getStepLineNumber(), -1).ifPresent(step -> {
            GloopModelObservable context = null;
            List<MaplineStepObservable<?>> lines = null;
            int lineIndex = -1;
            // An input mapline index wins over an output one. The browsed model depends on which
            // path attribute is set: an invoke step with an output path uses the invoke's own
            // input model. Otherwise the step context array is used, with element 0 for an input
            // path and element 1 for an output path.
            if (attrs.hasInputMaplineIndex()) {
                lineIndex = attrs.getInputMaplineIndex();
                lines = GloopUtil.getInputLines(step);
                if (step instanceof InvokeStepObservable && attrs.hasOutputPath()) {
                    context = ((InvokeStepObservable) step).getInputModel();
                } else if (attrs.hasInputPath()) {
                    context = GloopContextUtil.getContextForStep(gloopResolver, step, false)[0];
                } else if (attrs.hasOutputPath()) {
                    context = GloopContextUtil.getContextForStep(gloopResolver, step, false)[1];
                }
            } else if (attrs.hasOutputMaplineIndex() && step instanceof InvokeStepObservable) {
                lineIndex = attrs.getOutputMaplineIndex();
                lines = GloopUtil.getOutputLines(step);
                if (attrs.hasInputPath()) {
                    context = ((InvokeStepObservable) step).getOutputModel();
                } else if (attrs.hasOutputPath()) {
                    context = GloopContextUtil.getContextForStep(gloopResolver, step, false)[1];
                }
            }

            // If any of the three values is unresolved, the fix ends without showing a dialog, for
            // example a plain step that carries only an output index.
            if (lineIndex != -1 && context != null && lines != null) {
                GloopObjectSelectionDialog dialog = new GloopObjectSelectionDialog(shell, "Select",
                        "Select a property", context, null, gloopResolver);
                if (dialog.open() == Window.OK) {
                    GloopObjectObservable<?> selectedObject = dialog.getSelectedObject();
                    if (selectedObject != null) {
                        BatchOperation.BatchOperationBuilder opBuilder = new BatchOperation.BatchOperationBuilder("Reassign line");

                        String[] selectedObjectPath = GloopUtil.getPath(selectedObject, false);
                        // Only a target reassignment can collide with another line, so the
                        // duplicate check is skipped when the source path is being set.
                        Optional<MaplineStepObservable<?>> existingLine = attrs.hasInputPath() ? Optional.empty()
                                : findExistingMapping(selectedObjectPath, step, gloopResolver, lines);
                        if (existingLine.isPresent()) {
                            if (!EditGloovyScriptHandler.shouldReplaceExistingMapline(existingLine.get())) {
                                // Returning from the lambda here drops the whole batch, so nothing
                                // is deleted or changed.
                                return; // canceled
                            }
                            opBuilder.addOperation(GloopOperationFactory.createDeleteMaplineStep(existingLine.get()));
                        }

                        // The index comes from the marker, so List.get throws if it is past the
                        // end of the current list.
                        MaplineStepObservable<?> maplineStep = lines.get(lineIndex);
                        if (attrs.hasInputPath()) {
                            opBuilder.addOperation(
                                    GloopOperationFactory.createSetProperty(maplineStep, "from", selectedObjectPath));
                        } else if (attrs.hasOutputPath()) {
                            opBuilder.addOperation(
                                    GloopOperationFactory.createSetProperty(maplineStep, "to", selectedObjectPath));
                        }
                        undoManager.execute(opBuilder.build());
                    }
                }
            }
        });
    }

    /**
     * Gives the first line whose target path matches element by element. For example, a selection
     * of {"out","name"} matches a line whose getTo() is {"out","name"}.
     */
    private Optional<MaplineStepObservable<?>> findExistingMapping(String[] selectedObjectPath, StepObservable<?> step,
            GloopResolver gloopResolver, List<MaplineStepObservable<?>> lines) {
        return lines.stream().filter(line -> Arrays.equals(line.getTo(), selectedObjectPath)).findFirst();
    }

    @Override
    protected String getImageName() {
        return Images.MAP_STEP;
    }

    public String getDescription() {
        return "Reassign to another property";
    }

    /**
     * The menu label reuses the description text.
     */
    public String getLabel() {
        return getDescription();
    }
}
