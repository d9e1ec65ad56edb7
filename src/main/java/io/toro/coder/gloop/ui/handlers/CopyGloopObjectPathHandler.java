/*
 * Copies the path of the first selected Gloop object to the system clipboard as plain text.
 * Selections whose first element is not a Gloop object observable are ignored.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.core.model.GloopObjectObservable;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.handlers.HandlerUtil;

public class CopyGloopObjectPathHandler extends AbstractHandler {

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
    // Only the first element counts. An empty selection yields a null first element, which fails
    // the instanceof test, so nothing happens.
    if (selection.getFirstElement() instanceof GloopObjectObservable<?>) {
      GloopObjectObservable<?> gloopObject = (GloopObjectObservable<?>) selection.getFirstElement();
      // The clipboard is tied to the display of the active shell and is disposed right after its
      // contents are set. An SWT Clipboard holds native resources until it is disposed.
      Clipboard clipboard = new Clipboard(HandlerUtil.getActiveShell(event).getDisplay());
      // The boolean passed to getPath is true only when the object has no parent.
      clipboard.setContents(new Object[] { gloopObject.getPath(gloopObject.getParent() == null) },
          new Transfer[] { TextTransfer.getInstance() });
      clipboard.dispose();
    }
    return null;
  }

}
