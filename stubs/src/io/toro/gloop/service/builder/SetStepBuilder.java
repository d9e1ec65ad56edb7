// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.builder;

import io.toro.gloop.service.step.set.SetStep;

public class SetStepBuilder implements StepBuilder<SetStep> {

    private final SetStep step = new SetStep();

    public static SetStepBuilder New() {
        return new SetStepBuilder();
    }

    /** @param path the path segments (one name for a root property) */
    public SetStepBuilder to(String... path) {
        step.setTo(path);
        return this;
    }

    public SetStepBuilder expression(String expression) {
        step.setExpression(expression);
        return this;
    }

    public SetStepBuilder evaluate(boolean evaluate) {
        step.setEvaluate(evaluate);
        return this;
    }

    @Override
    public SetStep build() {
        return step;
    }
}
