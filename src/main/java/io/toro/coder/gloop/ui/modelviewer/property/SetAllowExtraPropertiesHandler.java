/*
 * Flips the selected model's "allowExtraProperties" flag through the active undo manager as a
 * set-property operation, so the change can be undone. With no undo manager or no selected model
 * it does nothing, and it always returns null.
 */
package io.toro.coder.gloop.ui.modelviewer.property;

import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.ui.handlers.GloopHandlerUtil;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class SetAllowExtraPropertiesHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		GloopHandlerUtil.getActiveUndoManager(event).ifPresent(undoManager ->
			GloopHandlerUtil.getSelectedGloopModel(event).ifPresent(model ->
				undoManager.execute(GloopOperationFactory
						.createSetProperty(model, "allowExtraProperties", !model.isAllowExtraProperties()))
		));
		
		return null;
	}
	
}
