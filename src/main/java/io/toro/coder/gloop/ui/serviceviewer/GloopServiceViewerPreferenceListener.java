/*
 * Keeps a service viewer's display options in step with preference changes. The constructor
 * registers with the store at once, so dispose must be called to unregister. A change to any of
 * the four step-filter keys goes to the matching viewer setter.
 */
package io.toro.coder.gloop.ui.serviceviewer;

import com.google.common.base.Preconditions;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class GloopServiceViewerPreferenceListener implements IPropertyChangeListener {

  private GloopServiceViewer gloopViewer;

  private IPreferenceStore prefStore;

  public GloopServiceViewerPreferenceListener(final GloopServiceViewer viewer, final IPreferenceStore prefStore) {
    gloopViewer = Preconditions.checkNotNull(viewer, "null gloopViewer");

    this.prefStore = Preconditions.checkNotNull(prefStore, "null prefStore");
    prefStore.addPropertyChangeListener(this);
  }

  public void propertyChange(final PropertyChangeEvent e) {
    // Events can still arrive after the viewer is disposed but before dispose() runs here; they
    // are ignored.
    if (gloopViewer.isDisposed()) {
      return;
    }

    String property = e.getProperty();
    // This is a separate if from the chain below, but the keys are distinct, so at most one setter
    // runs per event.
    if ("stepFilter.methodSignatures".equals(property)) {
      // The new value must be a Boolean; any other type throws ClassCastException.
      gloopViewer.setShowMethodSignatures((Boolean) e.getNewValue());
    }

    if ("stepFilter.namedParameters".equals(property)) {
      gloopViewer.setShowNamedParameters((Boolean) e.getNewValue());
    } else if ("stepFilter.gloovyScriptLines".equals(property)) {
      gloopViewer.setShowGloovyScriptLines((Boolean) e.getNewValue());
    } else if ("stepFilter.mapLines".equals(property)) {
      gloopViewer.setShowMaplines((Boolean) e.getNewValue());
    }
  }

  public void dispose() {
    prefStore.removePropertyChangeListener(this);
  }
}
