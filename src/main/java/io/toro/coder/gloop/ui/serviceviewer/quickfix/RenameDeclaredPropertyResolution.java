/*
 * Offers a quick fix for a declared property with a clashing name by starting the workbench rename
 * refactoring on it. apply looks up the step at the marker's line. Among that step's declared
 * variable groups it finds the one whose target path matches the marker's output path, and within
 * it the first variable with the marker's property name. editDeclaredVariableName then, on the UI
 * thread, opens the marker's file, shows the mapper view, selects the step and the variable, and
 * runs the rename command. When any lookup fails, nothing is opened.
 */
package io.toro.coder.gloop.ui.serviceviewer.quickfix;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.DeclaredVariableObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.MapStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.mapper.GloopMapper;
import io.toro.coder.gloop.ui.mapper.MapperView;
import io.toro.coder.gloop.ui.serviceviewer.GloopServiceViewer;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.util.WorkbenchUtil;
import io.toro.gloop.resolver.GloopResolver;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.statushandlers.StatusManager;

public class RenameDeclaredPropertyResolution extends GloopProblemResolution {

    @Override
    protected void apply(GloopServiceObservable gloopService, GloopProblemAttributes attrs, IMarker marker,
            UndoManager undoManager, GloopResolver gloopResolver) 
    {
        // Both an output path and a step line are needed: the path locates the declaration group
        // and the line locates the step.
        if (attrs.hasOutputPath() && attrs.hasStepLineNumber()) {
            GloopUtil.findStepByLine((InvokeableObservable) gloopService, attrs.getStepLineNumber(), -1)
                    .ifPresent(step -> {

                        if (step instanceof AbstractContextEditingStepObservable) {
                            AbstractContextEditingStepObservable<?> contextStep = (AbstractContextEditingStepObservable<?>) step;

                            String duplicateName = attrs.getPropertyName();
                            // The path is normalized so that a marker path made of one empty
                            // segment can match declarations that have no target path; see
                            // getTargetModelPath.
                            String[] targetPath = getTargetModelPath(attrs.getOutputPath());
                            if (targetPath != null) {
                                for (DeclaredVariableObservable declaredVariable : contextStep
                                        .getDeclaredVariables()) {
                                    String[] declaredPath = declaredVariable.getTargetPath();
                                    // A null or empty declared target path is compared as an empty
                                    // array, so root-level declarations match the normalized
                                    // marker path under Arrays.equals.
                                    if (ArrayUtils.isEmpty(declaredPath)) {
                                        declaredPath = new String[0];
                                    }
                                    if (Arrays.equals(declaredPath, targetPath)) {
                                        // find declared object name match
                                        for (GloopObjectObservable<?> gloopObject : declaredVariable.getVariables()) {
                                            if (Objects.equals(gloopObject.getName(), duplicateName)) {
                                                // found match, select object and call rename command
                                                editDeclaredVariableName(marker, step, gloopObject);
                                                // Returning ends the whole lambda, so only the first
                                                // matching variable across all groups is renamed.
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
        }
    }

    private void editDeclaredVariableName(final IMarker marker, final StepObservable<?> step,
            final GloopObjectObservable<?> declaredObject) 
    {
        // The editor and view work is deferred with asyncExec to a later pass of the display's
        // event loop rather than running inside apply.
        PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
            WorkbenchUtil.openEditor(new FileEditorInput((IFile) marker.getResource()))
                    .ifPresent(editor -> {
                        // Proceeds only if the view with this id can be shown and is a MapperView.
                        WorkbenchUtil.showView("io.toro.coder.gloop.ui.mapper.MapperView").ifPresent(view -> {
                            if (view instanceof MapperView) {
                                MapperView mapperView = (MapperView) view;

                                GloopServiceViewer gloopServiceViewer = editor
                                        .getAdapter(GloopServiceViewer.class);
                                // The step is selected in the service editor and the mapper view
                                // is then focused. The mapper work is queued after both.
                                gloopServiceViewer.getViewer().setSelection(new StructuredSelection(step));
                                
                                mapperView.setFocus();
                                
                                // This second asyncExec runs the mapper steps in a later
                                // event-loop pass, after the events queued by the selection and
                                // focus changes above.
                                PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
                                    GloopMapper mapper = null;
                                    // Map steps use the map step mapper and invoke steps use the
                                    // output mapper. In both cases the declared variable is sought
                                    // in that mapper's output tree.
                                    if (step instanceof MapStepObservable) {
                                        mapper = mapperView.getMapStepMapper();
                                    } else if (step instanceof InvokeStepObservable) {
                                        mapper = mapperView.getOutputMapper();
                                    }
                                    
                                    mapper.getOutputViewer().getViewer().getTree().setFocus();
                                    // The tree is focused first. The variable is then selected
                                    // without revealing (false) and revealed in a separate call,
                                    // so the selection is in the focused tree when the command
                                    // runs.
                                    mapper.getOutputViewer().getViewer().setSelection(new StructuredSelection(declaredObject), false);
                                    mapper.getOutputViewer().getViewer().reveal(declaredObject);
                                    
                                    // The rename command runs through the view site's handler
                                    // service with no trigger event (null).
                                    IHandlerService handlerService = view.getViewSite().getService(IHandlerService.class);
                                    try {
                                        handlerService.executeCommand("io.toro.coder.ui.commands.refactoring.rename", null);
                                    } catch (ExecutionException | NotEnabledException | NotHandledException
                                            | NotDefinedException e) {
                                        // A failure to run the command is logged and shown to the
                                        // user, not rethrown.
                                        StatusManager.getManager().handle(ExceptionUtil
                                                .createMultiStatus("Failed to refactor rename declared property", e),
                                                StatusManager.LOG | StatusManager.SHOW);
                                    }
                                });
                            }
                        });
                    });
        });
    }

    /**
     * Returns the path as given unless it is null or a single empty segment; both of those become
     * an empty array. Examples: null gives {}, {""} gives {}, {} is returned as is, and {"a","b"}
     * is returned as is. The result is never null.
     */
    private String[] getTargetModelPath(String[] path) {
        if (path != null && (ArrayUtils.isEmpty(path) || path.length != 1 || !StringUtils.isEmpty(path[0]))) {
            return path;
        }
        return new String[0];
    }

    @Override
    protected String getImageName() { 
        return Images.EDIT;
    }

    public String getDescription() {
        return "Rename the declared property";
    }

    public String getLabel() {
        return getDescription();
    }
}
