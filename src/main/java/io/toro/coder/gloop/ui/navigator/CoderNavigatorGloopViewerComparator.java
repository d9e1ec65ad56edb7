/*
 * Assigns sort categories in the navigator. Directories get 0, service groups get 1, and any other
 * element gets whatever the base comparator returns, which is 0 for the base ViewerComparator. The
 * viewer sorts by category first, so service groups come after directories and other elements.
 */
package io.toro.coder.gloop.ui.navigator;

import io.toro.coder.filesystem.api.CoderDirectory;
import io.toro.gloop.develop.model.GloopServiceGroup;

import org.eclipse.jface.viewers.ViewerComparator;

public class CoderNavigatorGloopViewerComparator extends ViewerComparator {

  @Override
  public int category(final Object element) {
    int result = 0;
    // This flag stands in for switch fall-through. Once a case matches, the later checks are
    // skipped, so an element that is both a directory and a service group stays in category 0.
    boolean dummyBecauseJavaRequiresDefaultInSwitch = false;
    sw1: {
      if (element instanceof CoderDirectory) {
        dummyBecauseJavaRequiresDefaultInSwitch = true;
        result = 0;
      }
      if (!dummyBecauseJavaRequiresDefaultInSwitch) {
        if (element instanceof GloopServiceGroup) {
          dummyBecauseJavaRequiresDefaultInSwitch = true;
          result = 1;
        }
      }
      if (!dummyBecauseJavaRequiresDefaultInSwitch) {
        result = super.category(element);
      }
    }
    return result;
  }

}
