// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step.whilestep;

import io.toro.gloop.service.step.iterate.IterateStep;

/** Runs its children while the expression holds (or the number of times it gives). */
public class WhileStep extends IterateStep {

    @Override
    public String getType() {
        return "while";
    }
}
