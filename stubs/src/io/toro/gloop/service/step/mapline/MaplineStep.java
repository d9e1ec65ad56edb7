// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step.mapline;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.service.step.AbstractGloopStep;

/** A map line of a map or invoke step: copies the value at the 'from' path to the 'to' path. */
public class MaplineStep extends AbstractGloopStep {

    private String[] from;
    private String[] to;
    private int priority;

    public MaplineStep() {
    }

    public MaplineStep(String[] from, String[] to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public String getType() {
        return "mapline";
    }

    public String[] getFrom() {
        return from;
    }

    public void setFrom(String[] from) {
        this.from = from;
    }

    public String[] getTo() {
        return to;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    /** Lines run in ascending priority. */
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /** A line is not a line of the step tree: it has the line number of its step. */
    @Override
    public int getLineNumber() {
        return getParent() == null ? -1 : getParent().getLineNumber();
    }

    @Override
    protected void write(ObjectNode node) {
        super.write(node);
        if (from != null) {
            node.set("from", writePath(from));
        }
        if (to != null) {
            node.set("to", writePath(to));
        }
        if (priority != 0) {
            node.put("priority", priority);
        }
    }

    @Override
    protected void read(JsonNode node) throws GloopException {
        super.read(node);
        from = readPath(node.get("from"));
        to = readPath(node.get("to"));
        priority = node.path("priority").asInt(0);
    }
}
