package io.toro.coder.gloop.ui.mapper;

import groovy.json.JsonSlurper;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.GloovyStepObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.handlers.EditGloovyScriptHandler;
import io.toro.coder.gloop.ui.handlers.GloopHandlerUtil;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.step.Step;
import io.toro.gloop.service.step.StepUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.statushandlers.StatusManager;

public class PasteMaplineMapperHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Shell shell = HandlerUtil.getActiveShell(event);
        GloopHandlerUtil.getActiveGloopMapper(event).ifPresent(mapper -> {
            GloopHandlerUtil.getActiveGloopResolver(event).ifPresent(resolver -> {
                // Gets an empty list when the clipboard holds no map lines or when parsing fails.
                List<MaplineStepObservable<?>> maplines = getMaplines(shell.getDisplay(), mapper, resolver);

                if (maplines.isEmpty()) {
                    return;
                }

                // Only context-editing steps can take pasted lines, and Gloovy steps are excluded
                // even though they pass the first check.
                if (!(mapper.getInput() instanceof AbstractContextEditingStepObservable)
                    || mapper.getInput() instanceof GloovyStepObservable) {
                    return;
                }

                // The line provider's input/output mode decides whether the pasted lines join the
                // input lines or the output lines.
                GloopHandlerUtil.getActiveUndoManager(event)
                    .ifPresent(undoManager -> performPasteMaplines(mapper, undoManager, resolver, mapper.getInput(), maplines, mapper.getLineProvider().isUseInputLines()));
            });
        });
        return null;
    }

    /**
     * Reads the local selection transfer first. The clipboard text is parsed as JSON only if that
     * gave no steps, so a copy made in this workbench takes precedence.
     */
    private List<MaplineStepObservable<?>> getMaplines(Display display, GloopMapper mapper, GloopResolver resolver) {
        List<StepObservable<?>> steps = new ArrayList<>();
        Clipboard clipboard = new Clipboard(display);
        Object content = clipboard.getContents(LocalSelectionTransfer.getTransfer());
        if (content instanceof IStructuredSelection) {
            IStructuredSelection selection = (IStructuredSelection) content;

            steps.addAll(Stream.of(selection.toArray())
                .filter(StepObservable.class::isInstance)
                .map(StepObservable.class::cast)
                .collect(Collectors.toList()));

        }

        if (steps.isEmpty()) {
            content = clipboard.getContents(TextTransfer.getInstance());
            if (content != null) {
                try {
                    Object parseText = new JsonSlurper().parseText((String) content);
                    Object object = StepUtils.linesFrom(parseText);
                    if (object instanceof Step) {
                        steps.add(GloopObservableFactory.make(resolver, mapper.getInput(), (Step) object));
                    } else if (object instanceof List) {
                        ((List<?>) object).forEach(o -> {
                            if (o instanceof Step) {
                                steps.add(GloopObservableFactory.make(resolver, mapper.getInput(), (Step) o));
                            }
                        });
                    }
                } catch (Exception e) {
                    // The error is logged and shown, and any steps already built are still
                    // returned.
                    StatusManager.getManager().handle(ExceptionUtil.toStatus("Failed to paste clipboard content as map lines", e), StatusManager.LOG | StatusManager.SHOW);
                }
            }
        }
        // The clipboard holds native resources, so it is disposed on every path.
        clipboard.dispose();
        // Non-mapline steps, such as other step kinds in a mixed copy, are dropped here.
        return steps.stream()
            .filter(MaplineStepObservable.class::isInstance)
            .map(MaplineStepObservable.class::cast)
            .collect(Collectors.toList());
    }

    private boolean performPasteMaplines(GloopMapper mapper, UndoManager undoManager, GloopResolver resolver, AbstractContextEditingStepObservable<?> parent, List<MaplineStepObservable<?>> pastedMaplines, boolean inputLines) {
        // Clones the lines so the pasted lines never share instances with the copied source, then
        // reparents them under the target step.
        pastedMaplines = pastedMaplines.stream()
            .map(line -> (MaplineStepObservable<?>)GloopObservableFactory.clone(line, resolver))
            .peek(mapline -> mapline.setParent(parent))
            .collect(Collectors.toList());

        List<MaplineStepObservable<?>> existingMaplines = inputLines ?
            GloopUtil.getInputLines(parent) :
            GloopUtil.getOutputLines(parent);

        // Drops lines that do not fit the current input and output models, so fewer lines than
        // were copied may be pasted.
        pastedMaplines = GloopUtil.filterValidMaplines(resolver,
            mapper.getInputViewer().getGloopModel(),
            mapper.getOutputViewer().getGloopModel(),
            pastedMaplines);

        // A single undoable operation. It replaces an existing line only when
        // shouldReplaceExistingMapline allows it for that existing line.
        undoManager.execute(GloopOperationFactory.createAddMaplineSteps(
                existingMaplines, pastedMaplines, (existingLine, newLine) ->
                    EditGloovyScriptHandler.shouldReplaceExistingMapline(existingLine)
            )
        );

        // Selects the filtered clones that were actually added, not the clipboard originals.
        mapper.getLineViewer().setSelection(new StructuredSelection(pastedMaplines));
        return true;
    }
}
