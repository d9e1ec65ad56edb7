// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.builder;

import io.toro.gloop.service.step.map.MapStep;
import io.toro.gloop.service.step.mapline.MaplineStep;
import io.toro.gloop.service.step.set.SetStep;

public class MapStepBuilder implements StepBuilder<MapStep> {

    private final MapStep step = new MapStep();

    public static MapStepBuilder New() {
        return new MapStepBuilder();
    }

    public MapStepBuilder line(String[] from, String[] to) {
        step.getLines().add(new MaplineStep(from, to));
        return this;
    }

    /** Adds a set step with a literal (not evaluated) expression. */
    public MapStepBuilder set(String[] to, String expression) {
        step.getLines().add(new SetStep(to, expression));
        return this;
    }

    public MapStepBuilder declare(DeclaredVariableBuilder variable) {
        step.getAddedVariables().add(variable.build());
        return this;
    }

    @Override
    public MapStep build() {
        return step;
    }
}
