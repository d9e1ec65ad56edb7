/*
 * Copies a reference to the selected step as "serviceName:lineNumber" text on the system
 * clipboard. When no step is selected, nothing is copied.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.util.GloopUtil;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.handlers.HandlerUtil;

public class CopyGloopStepReferenceHandler extends AbstractHandler {

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    GloopHandlerUtil.getSelectedStep(event).ifPresent(step -> {
      GloopServiceObservable gloopService = GloopUtil.getGloopService(step);
      String reference = String.format("%s:%s", gloopService.getName(), step.getLineNumber());
      // The clipboard is created on the active shell's display and disposed once its contents are
      // set, releasing its native resources.
      Clipboard clipboard = new Clipboard(HandlerUtil.getActiveShell(event).getDisplay());
      clipboard.setContents(new Object[] { reference }, new Transfer[] { TextTransfer.getInstance() });
      clipboard.dispose();
    });
    return null;
  }

}
