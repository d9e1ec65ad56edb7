/*
 * Lets the reference search treat a service group as a reference to its code class. Both query
 * methods unwrap a structured selection to its first element and recurse, so they accept either a
 * selection or a bare element. Only GloopServiceGroup counts as a reference. Opening a reference
 * is not supported and only shows an information dialog.
 */
package io.toro.coder.gloop.ui.reference;

import io.toro.coder.gloop.ui.GloopMessages;
import io.toro.coder.integrate.ui.search.reference.Reference;
import io.toro.coder.integrate.ui.search.reference.ReferenceAdapter;
import io.toro.gloop.develop.model.GloopServiceGroup;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;

public class GloopServiceGroupReferenceAdapter implements ReferenceAdapter {

  public Reference getReference(final Object selection) {
    Reference result = null;
    boolean dummyBecauseJavaRequiresDefaultInSwitch = false;
    sw1: {
      if (selection instanceof IStructuredSelection) {
        dummyBecauseJavaRequiresDefaultInSwitch = true;
        // An empty selection gives a null first element, which matches no case and so ends in
        // null.
        result = getReference(((IStructuredSelection)selection).getFirstElement());
      }
      if (!dummyBecauseJavaRequiresDefaultInSwitch) {
        if (selection instanceof GloopServiceGroup) {
          dummyBecauseJavaRequiresDefaultInSwitch = true;
          String serviceGroupClassName = ((GloopServiceGroup)selection).getServiceGroupClassName();
          // The reference pairs the group's class name with the fixed kind "code".
          result = new Reference(serviceGroupClassName, "code");
        }
      }
      if (!dummyBecauseJavaRequiresDefaultInSwitch) {
        // Default case: any other element has no reference.
        result = null;
      }
    }
    return result;
  }

  public boolean isReference(final Object selection) {
    boolean result = false;
    boolean dummyBecauseJavaRequiresDefaultInSwitch = false;
    sw1: {
      if (selection instanceof IStructuredSelection) {
        dummyBecauseJavaRequiresDefaultInSwitch = true;
        // Same unwrapping as getReference, so both methods agree on which selections qualify.
        result = isReference(((IStructuredSelection)selection).getFirstElement());
      }
      if (!dummyBecauseJavaRequiresDefaultInSwitch) {
        result = (selection instanceof GloopServiceGroup);
      }
    }
    return result;
  }
  
  /**
   * Display.getCurrent() returns null off the UI thread, so this must be called on the UI thread.
   */
  public void openReference(final Reference reference) {
    MessageDialog.openInformation(Display.getCurrent().getActiveShell(), GloopMessages.unsupportedTitle(), GloopMessages.unsupportedOpenDeclarationCoreService());  
  }
  
}
