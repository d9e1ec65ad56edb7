/*
 * Serves both cut and copy for a Gloop model viewer reached through the active part's adapter. The
 * command id decides which one runs.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.ui.modelviewer.GloopModelViewer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class CopyGloopPropertyHandler extends AbstractHandler {

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    IWorkbenchPart activePart = HandlerUtil.getActivePart(event);
    if (activePart != null) {
      // If the active part does not adapt to GloopModelViewer, the command does nothing.
      GloopModelViewer modelViewer = activePart
          .getAdapter(GloopModelViewer.class);
      if (modelViewer != null) {
        // One handler is bound to both commands, so cut is true only for the standard cut command
        // id. Any other id, such as copy, passes false.
        boolean cut = event.getCommand().getId()
            .equals("org.eclipse.ui.edit.cut");
        modelViewer.copy(cut);
      }
    }
    return null;
  }

}
