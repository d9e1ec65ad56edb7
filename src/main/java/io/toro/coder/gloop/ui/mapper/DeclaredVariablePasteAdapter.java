/*
 * Pastes copied Gloop objects into a mapper's model viewer as variables declared within the
 * mapper's current step. performPasteObjects picks the parent model that will receive the objects
 * and checks that it may take them. It then clones the pasted objects and runs the declare
 * operation through this viewer's undo manager.
 */
package io.toro.coder.gloop.ui.mapper;

import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.handlers.DeclareGloopObjectHandler;
import io.toro.coder.gloop.ui.modelviewer.GloopModelViewer;
import io.toro.coder.gloop.ui.modelviewer.dnd.GloopObjectPasteAdapter;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.commands.operations.IUndoableOperation;

public class DeclaredVariablePasteAdapter extends GloopObjectPasteAdapter {

	private GloopMapper mapper;
	private GloopModelViewer modelViewer;

	public DeclaredVariablePasteAdapter(GloopMapper mapper, GloopModelViewer modelViewer) {
		super(modelViewer, true);
		this.mapper = mapper;
		this.modelViewer = modelViewer;
	}

	/**
	 * Nothing is pasted when the mapper has no input or its input is read-only. A null target
	 * pastes into the root model, a model target receives the objects itself, and any other object
	 * hands them to its parent. The method returns true only when the handler actually produced an
	 * operation.
	 */
	@Override
	protected boolean performPasteObjects(GloopObjectObservable<?> target, List<GloopObjectObservable<?>> objects) {
		GloopModelObservable targetParent = modelViewer.getGloopModel();
		if (this.mapper.getInput() != null && !GloopUtil.isReadOnly(this.mapper.getInput())) {
			if (target instanceof GloopModelObservable) {
				targetParent = (GloopModelObservable) target;
			} else if (target != null) {
				targetParent = target.getParent();
			}

			if (GloopUtil.isDeclaredWithinStep(this.mapper.getInput(),
					(GloopObjectObservable<?>) targetParent) || targetParent.isAllowExtraProperties()) {
				// clone the pasted objects before declaring them
				List<GloopObjectObservable<?>> declaredObjects = objects.stream()
						.map(p -> (GloopObjectObservable<?>) GloopObservableFactory.clone(modelViewer.getGloopResolver(), p))
						.collect(Collectors.toList());
				IUndoableOperation op = DeclareGloopObjectHandler.declareGloopObjects(modelViewer.getGloopResolver(),
						modelViewer.getGloopModel(), this.mapper.getInput(), targetParent, declaredObjects);
				if (op != null) {
					modelViewer.getUndoManager().execute(op);
					return true;
				}
			}
		}
		return false;
	}
}
