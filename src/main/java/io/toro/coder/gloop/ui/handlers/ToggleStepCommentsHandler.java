/*
 * Toggles whether the active Gloop service viewer shows step comments, and sets the check state of
 * menu items bound to this command to match.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.ui.serviceviewer.GloopServiceViewer;
import io.toro.coder.ui.util.WorkbenchUtil;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;

public class ToggleStepCommentsHandler extends AbstractHandler implements IElementUpdater {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		IWorkbenchPart activePart = HandlerUtil.getActivePart(event);

		// When there is no active part, or it does not adapt to a service viewer, the command does
		// nothing.
		if (activePart != null) {
			GloopServiceViewer viewer =
					activePart.getAdapter(GloopServiceViewer.class);
			if (viewer != null) {
				viewer.toggleComments();
			}
		}

		return null;
	}

	@Override
	public void updateElement(UIElement element, @SuppressWarnings("rawtypes") Map parameters) {

		// The check state comes from the active editor rather than the active part. It is left as
		// it was when there is no editor or the editor is not a service viewer.
		WorkbenchUtil.getActiveEditor().ifPresent(editor -> {
			GloopServiceViewer viewer =
					editor.getAdapter(GloopServiceViewer.class);
			if (viewer != null) {
				element.setChecked(viewer.isShowComments());
			}
		});
	}
}
