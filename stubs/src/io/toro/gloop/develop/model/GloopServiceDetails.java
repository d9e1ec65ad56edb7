// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.develop.model;

import java.util.List;

import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.AbstractGloopService;
import io.toro.gloop.service.GloopService;
import io.toro.gloop.service.step.Step;
import io.toro.gloop.service.step.block.BlockStep;
import io.toro.gloop.service.step.invoke.InvokeStep;

/** A service read from its file, whose invoke steps can be completed with the invoked services' metadata. */
public class GloopServiceDetails {

    private final AbstractGloopService service;

    public GloopServiceDetails(AbstractGloopService service) {
        this.service = service;
    }

    public AbstractGloopService getService() {
        return service;
    }

    /** Loads the input/output models (and comments) of every invoke step the resolver can resolve. */
    public void populateMetadata(GloopResolver resolver) {
        if (service instanceof GloopService gloopService) {
            populate(gloopService.children(), resolver);
        }
    }

    private static void populate(List<Step> steps, GloopResolver resolver) {
        for (Step step : steps) {
            if (step instanceof InvokeStep<?> invokeStep) {
                invokeStep.loadModels(resolver);
            }
            populate(step.children(), resolver);
            if (step instanceof BlockStep block) {
                populate(block.getCatchChildren(), resolver);
                populate(block.getFinallyChildren(), resolver);
            }
        }
    }
}
