/*
 * Command handler that starts in-place renaming of the selected Gloop object in the active model
 * viewer, and does nothing when either one is absent.
 */
package io.toro.coder.gloop.ui.modelviewer;

import io.toro.coder.gloop.ui.handlers.GloopHandlerUtil;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class RenameGloopObjectHandler extends AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		GloopHandlerUtil.getSelectedGloopObject(event).ifPresent(gloopObject -> {
			GloopHandlerUtil.getActiveGloopModelViewer(event).ifPresent(modelViewer -> {
				modelViewer.editPropertyName(gloopObject);
			});
		});

		return null;
	}
}
