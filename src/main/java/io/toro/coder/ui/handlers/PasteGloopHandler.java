package io.toro.coder.ui.handlers;

import io.toro.coder.gloop.ui.modelviewer.GloopModelViewer;
import io.toro.coder.gloop.ui.serviceviewer.GloopServiceViewer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Pastes what the clipboard holds into the Gloop step or property tree of the active part, through its paste
 * adapters (the counterpart of CopyStepHandler and CopyGloopPropertyHandler for org.eclipse.ui.edit.paste).
 */
public class PasteGloopHandler extends AbstractHandler
{
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		IWorkbenchPart activePart = HandlerUtil.getActivePart(event);
		if(activePart != null)
		{
			// When the part adapts to both, the service viewer takes precedence.
			GloopServiceViewer gloopViewer = activePart.getAdapter(GloopServiceViewer.class);
			GloopModelViewer modelViewer = activePart.getAdapter(GloopModelViewer.class);
			if(gloopViewer != null)
				gloopViewer.paste();
			else if(modelViewer != null)
				modelViewer.paste();
		}
		// With no active part or neither adapter, nothing happens. The result is always null.
		return null;
	}
}
