/*
 * Adds a copy of the selected object to the output model, maps the selected object to that copy,
 * and then opens inline rename on the copy. The declaration and the mapline are separate undoable
 * operations. The rename runs through asyncExec, so it starts after the current command has
 * finished. The rename handler receives the new mapline.
 */
package io.toro.coder.gloop.ui.mapper;

import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.handlers.GloopHandlerUtil;
import io.toro.gloop.service.step.mapline.MaplineStep;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class DeclarePropertyAndMapHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		GloopHandlerUtil.getActiveUndoManager(event).ifPresent(undoManager ->
		GloopHandlerUtil.getActiveGloopResolver(event).ifPresent(gloopResolver ->
		GloopHandlerUtil.getActiveGloopMapper(event).ifPresent(mapper ->
		GloopHandlerUtil.getSelectedGloopObject(event).ifPresent(selectedObject -> {

			// The copy always goes into the output viewer's model, whichever viewer the selection
			// came from.
			GloopModelObservable parent = mapper.getOutputViewer().getGloopModel();
			GloopObjectObservable<?> declaredObject = GloopObservableFactory.make(gloopResolver, false, (GloopObjectObservable<?>) parent,
					GloopObservableFactory.clone(gloopResolver, selectedObject).getGloopObject());
			undoManager.execute(GloopOperationFactory.createDeclareGloopObjects(
					gloopResolver, parent, mapper.getInput(),
					parent, Collections.singletonList(declaredObject)));


			List<MaplineStepObservable<?>> lines = mapper.getLineSteps();
			// If the mapper has no line steps, the object is declared but no mapline is added and
			// no rename starts.
			if (lines != null) {
				MaplineStepObservable<MaplineStep> mapLine = new MaplineStepObservable<>(mapper.getInput(),
						new MaplineStep(
								GloopUtil.getPath(selectedObject, false),
								GloopUtil.getPath(declaredObject, false)));
				undoManager.execute(GloopOperationFactory.createAddMaplineStep(lines, mapLine));
				mapper.getOutputViewer().getDisplay().asyncExec(() -> {
					mapper.getOutputViewer().editPropertyName(declaredObject, new RenameMappedGloopObjectHandler(mapLine));
				});
			}

		}))));
		return null;
	}
}
