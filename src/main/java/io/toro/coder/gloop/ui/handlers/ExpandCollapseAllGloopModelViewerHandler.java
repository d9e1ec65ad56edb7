/*
 * Expands or collapses every node of the active Gloop model viewer. The action is chosen from the
 * id of the command that fired, so one handler serves both standard commands, and any other id
 * does nothing.
 */
package io.toro.coder.gloop.ui.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class ExpandCollapseAllGloopModelViewerHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		GloopHandlerUtil.getActiveGloopModelViewer(event).ifPresent(modelViewer -> {
			String commandId = event.getCommand().getId();
			if ("org.eclipse.ui.navigate.expandAll".equals(commandId)) {
				modelViewer.safeExpandAll();
			} else if ("org.eclipse.ui.navigate.collapseAll".equals(commandId)) {
				modelViewer.collapseAll();
			}
		});
		return null;
	}

}
