// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.builder;

import io.toro.gloop.service.step.mapline.MaplineStep;

public class MaplineStepBuilder implements StepBuilder<MaplineStep> {

    private final MaplineStep step = new MaplineStep();

    public static MaplineStepBuilder New() {
        return new MaplineStepBuilder();
    }

    /** @param path the path segments (one name for a root property) */
    public MaplineStepBuilder from(String... path) {
        step.setFrom(path);
        return this;
    }

    /** @param path the path segments (one name for a root property) */
    public MaplineStepBuilder to(String... path) {
        step.setTo(path);
        return this;
    }

    @Override
    public MaplineStep build() {
        return step;
    }
}
