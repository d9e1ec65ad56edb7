// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step.fork;

import io.toro.gloop.service.step.nestable.NestableExpressionStep;

/** Runs the first child whose label matches the value of the expression. */
public class ForkStep extends NestableExpressionStep {

    @Override
    public String getType() {
        return "fork";
    }
}
