// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step.contextediting;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.service.step.AbstractGloopStep;

/** A step that edits the context: declares variables and unloads (removes) paths. */
public abstract class AbstractContextEditingStep extends AbstractGloopStep {

    private final List<DeclaredVariable> addedVariables = new ArrayList<>();
    private final List<String[]> removedVariables = new ArrayList<>();

    public List<DeclaredVariable> getAddedVariables() {
        return addedVariables;
    }

    /** Paths of the unloaded properties. */
    public List<String[]> getRemovedVariables() {
        return removedVariables;
    }

    @Override
    protected void write(ObjectNode node) {
        super.write(node);
        if (!addedVariables.isEmpty()) {
            ArrayNode declare = node.putArray("declare");
            for (DeclaredVariable variable : addedVariables) {
                ObjectNode item = declare.addObject();
                if (variable.getPath() != null) {
                    item.set("path", writePath(variable.getPath()));
                }
                ArrayNode objects = item.putArray("variables");
                for (GloopObject<?> object : variable.<GloopObject<?>>getVariables()) {
                    objects.add(writeObject(object));
                }
            }
        }
        if (!removedVariables.isEmpty()) {
            ArrayNode unload = node.putArray("unload");
            removedVariables.forEach(path -> unload.add(writePath(path)));
        }
    }

    @Override
    protected void read(JsonNode node) throws GloopException {
        super.read(node);
        addedVariables.clear();
        for (JsonNode item : node.path("declare")) {
            DeclaredVariable variable = new DeclaredVariable(readPath(item.get("path")));
            for (JsonNode object : item.path("variables")) {
                variable.<GloopObject<?>>getVariables().add(readObject(object));
            }
            addedVariables.add(variable);
        }
        removedVariables.clear();
        for (JsonNode path : node.path("unload")) {
            removedVariables.add(readPath(path));
        }
    }
}
