/*
 * Converts the selected steps to the type given by the command parameter in one undoable
 * operation, then restores the viewer's selection and expansion state taken beforehand. Mapline
 * steps and block-step children are excluded; if nothing remains, nothing happens.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.core.model.BlockStepChildObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.serviceviewer.GloopServiceViewer;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.TreePath;

public class ConvertToGloopStepHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
    	GloopHandlerUtil.getActiveUndoManager(event).ifPresent(undoManager -> {
    		GloopHandlerUtil.getActiveGloopResolver(event).ifPresent(gloopResolver -> {
    			// The cast to Object keeps the second instanceof test compiling whatever the
    			// relation between the two types.
    			List<StepObservable<?>> steps = GloopHandlerUtil.getFilteredSelectedSteps(event).stream()
    					.filter(step -> !(step instanceof MaplineStepObservable))
    					.filter(step -> !((Object) step instanceof BlockStepChildObservable))
    					.collect(Collectors.toList());
    			if (!steps.isEmpty()) {
    				// Paths and expansion state are captured before conversion so the viewer can
    				// be put back afterwards.
    				TreePath[] oldSelection = steps.stream()
    						.map(step -> GloopUtil.getPath(step, false))
    						.map(path -> new TreePath(path))
    						.toArray(TreePath[]::new);
    				// Null when no service viewer is active, which the restore step checks before
    				// expanding.
    				TreePath[] oldExpanded = GloopHandlerUtil.getActiveGloopServiceViewer(event)
    						.map(GloopServiceViewer::getExpandedPaths).orElse(null);
    				String type = event.getParameter("io.toro.coder.gloop.ui.commands.Step.type");
    				// Steps and type go unchanged to the factory; the type is not checked for
    				// blank here.
    				undoManager.execute(GloopOperationFactory.createConvertStepTo(steps, type));
    				GloopHandlerUtil.getActiveGloopServiceViewer(event).ifPresent(serviceViewer -> {
    					serviceViewer.select(oldSelection);
    					if (oldExpanded != null) {
    						serviceViewer.expand(oldExpanded);
    					}
    				});
    			}
    		});
    	});
        return null;
    }

}
