/*
 * Adapts a Gloop service observable to GloopInputOutputProvider by reading its input and output
 * models on each call, so a service set through setGloopService is used from the next call on.
 * Listener registration is ignored, so listeners are never told of changes.
 */
package io.toro.coder.gloop.ui.serviceviewer;

import io.toro.coder.gloop.core.model.AbstractGloopServiceObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.gloop.object.property.GloopModel;

public class GloopServiceIOProvider implements GloopInputOutputProvider {

    private AbstractGloopServiceObservable<?> gloopService;
    
    public GloopServiceIOProvider(AbstractGloopServiceObservable<?> gloopService) {
        this.gloopService = gloopService;
    }

    public void setGloopService(AbstractGloopServiceObservable<?> gloopService) {
        this.gloopService = gloopService;
    }

    @Override
    public GloopModelObservable getInput() {
        return gloopService.getInputModel();
    }

    @Override
    public GloopModelObservable getOutput() {
        return gloopService.getOutputModel();
    }

    @Override
    public String getName() {
        // Derives the display name from the service name through GloopModel.getNameFromReference
        // and appends " Input/Output".
        return GloopModel.getNameFromReference(gloopService.getName()) + " Input/Output";
    }

    @Override
    public void addIOChangedListener(InputOutputChangedListener l) {}

    @Override
    public void removeIOChangedListener(InputOutputChangedListener l) {}
}
