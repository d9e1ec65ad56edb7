// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step.whilestep;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.service.step.iterate.IterateStep;

/** Runs its children while the expression holds (or the number of times it gives). */
public class WhileStep extends IterateStep {

    private boolean repeatOnError;

    @Override
    public String getType() {
        return "while";
    }

    /** Whether the loop runs again when its children fail. */
    public boolean isRepeatOnError() {
        return repeatOnError;
    }

    public void setRepeatOnError(boolean repeatOnError) {
        this.repeatOnError = repeatOnError;
    }

    @Override
    protected void write(ObjectNode node) {
        super.write(node);
        if (repeatOnError) {
            node.put("repeatOnError", true);
        }
    }

    @Override
    protected void read(JsonNode node) throws GloopException {
        super.read(node);
        repeatOnError = node.path("repeatOnError").asBoolean(false);
    }
}
