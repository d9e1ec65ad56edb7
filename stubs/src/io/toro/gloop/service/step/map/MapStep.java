// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step.map;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.service.step.ChildList;
import io.toro.gloop.service.step.contextediting.AbstractContextEditingStep;
import io.toro.gloop.service.step.mapline.MaplineStep;

/** Maps within the context: map lines and set steps, declared and unloaded variables. */
public class MapStep extends AbstractContextEditingStep {

    private final List<MaplineStep> lines = new ChildList<>(this);

    @Override
    public String getType() {
        return "map";
    }

    /** Map lines and set steps (live list). */
    public List<MaplineStep> getLines() {
        return lines;
    }

    @Override
    protected void write(ObjectNode node) {
        super.write(node);
        if (!lines.isEmpty()) {
            node.set("lines", writeSteps(lines));
        }
    }

    @Override
    protected void read(JsonNode node) throws GloopException {
        super.read(node);
        lines.clear();
        readSteps(node.get("lines"), lines, MaplineStep.class);
    }
}
