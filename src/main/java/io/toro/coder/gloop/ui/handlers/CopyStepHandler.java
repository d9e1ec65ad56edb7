/*
 * Serves both cut and copy of steps in a Gloop service viewer reached through the active part's
 * adapter. The command id decides which one runs.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.ui.serviceviewer.GloopServiceViewer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class CopyStepHandler extends AbstractHandler {

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    IWorkbenchPart activePart = HandlerUtil.getActivePart(event);
    if (activePart != null) {
      // Parts that do not adapt to GloopServiceViewer are ignored.
      GloopServiceViewer gloopViewer = activePart
          .getAdapter(GloopServiceViewer.class);
      if (gloopViewer != null) {
        // cut is true only for the standard cut command id; every other id copies.
        boolean cut = event.getCommand().getId()
            .equals("org.eclipse.ui.edit.cut");
        gloopViewer.copy(cut);
      }
    }
    return null;
  }

}
