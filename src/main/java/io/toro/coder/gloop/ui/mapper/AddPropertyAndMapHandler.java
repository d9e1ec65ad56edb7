/*
 * Copies the selected property to the other side of the mapper under a name the user enters, then
 * adds a mapline between the original and the copy. It does anything only if an undo manager,
 * resolver, mapper and selected object are all present. The steps run in order: clone into the
 * target model, choose a unique default name, prompt with validation against both models, add the
 * property, then add the mapline. Adding the property and adding the mapline are separate undoable
 * operations.
 */
package io.toro.coder.gloop.ui.mapper;

import io.toro.coder.core.operation.BatchOperation;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.handlers.EditGloovyScriptHandler;
import io.toro.coder.gloop.ui.handlers.GloopHandlerUtil;
import io.toro.coder.gloop.ui.modelviewer.PropertyNameCellValidator;
import io.toro.coder.ui.control.celleditor.CompositeCellEditorValidator;
import io.toro.gloop.service.step.mapline.MaplineStep;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.handlers.HandlerUtil;

public class AddPropertyAndMapHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		GloopHandlerUtil.getActiveUndoManager(event).ifPresent(undoManager ->
		GloopHandlerUtil.getActiveGloopResolver(event).ifPresent(gloopResolver ->
		GloopHandlerUtil.getActiveGloopMapper(event).ifPresent(mapper ->
		GloopHandlerUtil.getSelectedGloopObject(event).ifPresent(selectedObject -> {

			GloopServiceObservable gloopService = GloopUtil.getGloopService(mapper.getInput());
			GloopModelObservable parent = null,
					otherModel = null;
			boolean leftToRight = false;
			// A selection in the input viewer copies the object into the output model and maps it
			// left to right. A selection in the output viewer copies it into the input model. If
			// neither viewer's first selected element is the object, parent stays null and nothing
			// happens.
			if (mapper.getInputViewer().getStructuredSelection().getFirstElement() == selectedObject) {
				parent = gloopService.getOutputModel(); // --> output model
				otherModel = gloopService.getInputModel(); // <-- input model
				leftToRight = true;
			} else if (mapper.getOutputViewer().getStructuredSelection().getFirstElement() == selectedObject) {
				parent = gloopService.getInputModel(); // <-- input model
				otherModel = gloopService.getOutputModel(); // --> output model
				leftToRight = false;
			}

			if (parent != null) {
				// This clone is not yet part of parent; the undo manager adds it only after the
				// dialog is confirmed.
				GloopObjectObservable<?> gloopObject = GloopObservableFactory.make(gloopResolver, false, (GloopObjectObservable<?>) parent, GloopObservableFactory.clone(gloopResolver, selectedObject).getGloopObject());

				// Properties of both models are gathered so the suggested name does not clash on
				// either side.
				List<GloopPropertyObservable> properties = GloopUtil.getChildrenList((GloopObjectObservable<?>) gloopService.getInputModel());
				properties.addAll(GloopUtil.getChildrenList((GloopObjectObservable<?>) gloopService.getOutputModel()));
				String name = GloopUtil.generateUniqueName(properties, gloopObject.getName());
				// Temporary name until the user has entered the real one
				gloopObject.setName(" ");

				// The entered name must pass the checks against both the target model and the
				// other model.
				@SuppressWarnings("unchecked")
				CompositeCellEditorValidator nameValidator =
					CompositeCellEditorValidator.of(
						new PropertyNameCellValidator(parent, gloopObject),
						new PropertyNameCellValidator(otherModel, gloopObject));
				InputDialog dlg = new InputDialog(HandlerUtil.getActiveShell(event), "Enter Name", "Name:", name,
						(String newName) -> nameValidator.isValid(newName));
				// On cancel, or on an empty name, neither model is changed.
				if (dlg.open() == Window.OK && StringUtils.isNotEmpty(dlg.getValue())) {

					gloopObject.setName(dlg.getValue());
					undoManager.execute(GloopOperationFactory.createAddGloopObject(parent, gloopObject, -1));

					// If the mapper has no line steps, the property is still added but no mapline
					// is created.
					List<MaplineStepObservable<?>> lines = mapper.getLineSteps();
					if (lines != null) {
						BatchOperation.BatchOperationBuilder opBuilder = new BatchOperation.BatchOperationBuilder("");
						// A conflict is checked only when the target is the existing output
						// property. It occurs when some mapline's "to" path already equals that
						// property's path. Declining to replace it returns, and the property added
						// above stays in place.
						if (!leftToRight) {
							String[] objectPath = GloopUtil.getPath(selectedObject, false);
							Optional<MaplineStepObservable<?>> matchingStep = lines.stream().filter(line -> Arrays.equals(line.getTo(), objectPath)).findFirst();
							if (matchingStep.isPresent()) {
								if (EditGloovyScriptHandler.shouldReplaceExistingMapline(HandlerUtil.getActiveShell(event),
										matchingStep.get())) {
									opBuilder.addOperation(GloopOperationFactory.createDeleteMaplineStep(matchingStep.get()));
								} else {
									return;
								}
							}
						}
						// The first path is the source and the second is the target. Left to right
						// maps the selected object to the new one; otherwise the new input
						// property maps to the selected output.
						MaplineStepObservable<MaplineStep> mapLine = new MaplineStepObservable<>(mapper.getInput(), new MaplineStep(
									GloopUtil.getPath(!leftToRight ? gloopObject : selectedObject, false),
									GloopUtil.getPath(!leftToRight ? selectedObject : gloopObject, false)));
						opBuilder.addOperation(GloopOperationFactory.createAddMaplineStep(lines, mapLine));
						// Any delete and the add run as one batch, so a single undo reverts both.
						undoManager.execute(opBuilder.build());
					}
				}
			}
		}))));
		return null;
	}
}
