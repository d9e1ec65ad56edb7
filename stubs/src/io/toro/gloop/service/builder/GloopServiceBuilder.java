// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.builder;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.service.GloopService;

public class GloopServiceBuilder {

    private final GloopService service;

    private GloopServiceBuilder(String name) {
        service = new GloopService(name);
    }

    public static GloopServiceBuilder New(String name) {
        return new GloopServiceBuilder(name);
    }

    public GloopServiceBuilder input(GloopModelBuilder input) {
        service.setInput(input.build());
        return this;
    }

    public GloopServiceBuilder output(GloopModelBuilder output) {
        service.setOutput(output.build());
        return this;
    }

    /** Appends a top-level step. */
    public GloopServiceBuilder step(StepBuilder<?> step) {
        service.children().add(step.build());
        return this;
    }

    public GloopService build() {
        return service;
    }
}
