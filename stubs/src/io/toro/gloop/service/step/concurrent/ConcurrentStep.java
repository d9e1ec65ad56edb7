// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step.concurrent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.service.step.nestable.NestableStep;

/** Runs its children concurrently, waiting for them unless asynchronous. */
public class ConcurrentStep extends NestableStep {

    private boolean async;

    @Override
    public String getType() {
        return "concurrent";
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    @Override
    protected void write(ObjectNode node) {
        super.write(node);
        if (async) {
            node.put("async", true);
        }
    }

    @Override
    protected void read(JsonNode node) throws GloopException {
        super.read(node);
        async = node.path("async").asBoolean(false);
    }
}
