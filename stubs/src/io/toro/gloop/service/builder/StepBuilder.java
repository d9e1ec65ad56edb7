// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.builder;

import io.toro.gloop.service.step.Step;

/** A builder of a step, accepted where a step is expected in another builder. */
public interface StepBuilder<T extends Step> {

    T build();
}
