/*
 * Supplies the input and output models and the display name for a Gloop service view, plus
 * listeners to be told when those models change.
 */
package io.toro.coder.gloop.ui.serviceviewer;

import io.toro.coder.gloop.core.model.GloopModelObservable;

public interface GloopInputOutputProvider {
    public GloopModelObservable getInput();
    public GloopModelObservable getOutput();
    public String getName();
    
    public void addIOChangedListener(InputOutputChangedListener l);
    public void removeIOChangedListener(InputOutputChangedListener l);
    
    public interface InputOutputChangedListener {
        public void changed();
    }
}
