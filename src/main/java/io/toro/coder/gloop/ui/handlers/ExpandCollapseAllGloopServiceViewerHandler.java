/*
 * Expands or collapses the whole tree of the active Gloop service viewer, depending on which
 * standard navigate command triggered it. The same handler serves both command ids and ignores any
 * other.
 */
package io.toro.coder.gloop.ui.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class ExpandCollapseAllGloopServiceViewerHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		GloopHandlerUtil.getActiveGloopServiceViewer(event).ifPresent(gloopServiceViewer -> {
			String commandId = event.getCommand().getId();
			if ("org.eclipse.ui.navigate.expandAll".equals(commandId)) {
				gloopServiceViewer.expandAll();
			} else if ("org.eclipse.ui.navigate.collapseAll".equals(commandId)) {
				gloopServiceViewer.collapseAll();
			}
		});
		return null;
	}

}
