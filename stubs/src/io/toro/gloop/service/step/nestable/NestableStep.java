// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step.nestable;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.service.step.AbstractGloopStep;
import io.toro.gloop.service.step.ChildList;
import io.toro.gloop.service.step.Step;

/** A step holding an ordered list of child steps. */
public abstract class NestableStep extends AbstractGloopStep {

    private final List<Step> children = new ChildList<>(this);

    @Override
    public List<Step> children() {
        return children;
    }

    public List<Step> getChildren() {
        return children;
    }

    /** Adds a child at the index, or at the end for an index out of range (e.g. -1). */
    public void addChild(Step step, int index) {
        if (index < 0 || index > children.size()) {
            children.add(step);
        } else {
            children.add(index, step);
        }
    }

    @Override
    protected void write(ObjectNode node) {
        super.write(node);
        node.set("children", writeSteps(children));
    }

    @Override
    protected void read(JsonNode node) throws GloopException {
        super.read(node);
        children.clear();
        readSteps(node.get("children"), children, Step.class);
    }
}
