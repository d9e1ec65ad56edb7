// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step.random;

import io.toro.gloop.service.step.nestable.NestableStep;

/** Runs one of its children picked at random. */
public class RandomStep extends NestableStep {

    @Override
    public String getType() {
        return "random";
    }
}
