// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.service.step.AbstractGloopStep;
import io.toro.gloop.service.step.ChildList;
import io.toro.gloop.service.step.Step;
import io.toro.gloop.service.step.StepUtils;
import io.toro.gloop.service.step.mapline.MaplineStep;

/** A Gloop service: the root of an ordered tree of steps (line 0). */
public class GloopService extends AbstractGloopService implements Step {

    private final List<Step> steps = new ChildList<>(this);

    public GloopService() {
    }

    public GloopService(String name) {
        super(name);
    }

    @Override
    public String getType() {
        return "gloop";
    }

    /** The top-level steps (live list). */
    @Override
    public List<Step> children() {
        return steps;
    }

    @Override
    public Step getParent() {
        return null;
    }

    @Override
    public String getKey() {
        return getName();
    }

    @Override
    public int getLineNumber() {
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    protected void write(ObjectNode node) {
        super.write(node);
        ArrayNode array = node.putArray("steps");
        steps.forEach(step -> array.add(StepUtils.toNode((AbstractGloopStep) step)));
    }

    @Override
    protected void read(JsonNode node) throws GloopException {
        super.read(node);
        steps.clear();
        for (JsonNode item : node.path("steps")) {
            AbstractGloopStep step = StepUtils.fromNode(item);
            if (step instanceof MaplineStep) {
                throw new GloopException("A map line cannot be a step of a service");
            }
            steps.add(step);
        }
    }
}
