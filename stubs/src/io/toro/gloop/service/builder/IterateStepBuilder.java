// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.builder;

import io.toro.gloop.service.step.Step;
import io.toro.gloop.service.step.iterate.IterateStep;

public class IterateStepBuilder implements StepBuilder<IterateStep> {

    private final IterateStep step = new IterateStep();

    public static IterateStepBuilder New() {
        return new IterateStepBuilder();
    }

    /** Appends a child step. */
    public IterateStepBuilder step(Step child) {
        step.children().add(child);
        return this;
    }

    @Override
    public IterateStep build() {
        return step;
    }
}
