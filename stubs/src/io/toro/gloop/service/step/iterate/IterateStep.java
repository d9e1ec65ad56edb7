// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step.iterate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.GloopContextPath;
import io.toro.gloop.service.step.nestable.NestableExpressionStep;

/** Runs its children for each item of the input array, collecting into the output array. */
public class IterateStep extends NestableExpressionStep {

    private GloopContextPath input = new GloopContextPath("");
    private GloopContextPath output = new GloopContextPath("");
    private boolean append;
    private int delay;
    private boolean closeInputCursor;
    private boolean closeOutputCursor;

    @Override
    public String getType() {
        return "iterate";
    }

    public GloopContextPath getInput() {
        return input;
    }

    public void setInput(GloopContextPath input) {
        this.input = input == null ? new GloopContextPath("") : input;
    }

    public GloopContextPath getOutput() {
        return output;
    }

    public void setOutput(GloopContextPath output) {
        this.output = output == null ? new GloopContextPath("") : output;
    }

    /** Whether the items are appended to an output array that already holds items. */
    public boolean isAppend() {
        return append;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }

    /** Milliseconds to wait between two iterations. */
    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public boolean isCloseInputCursor() {
        return closeInputCursor;
    }

    public void setCloseInputCursor(boolean closeInputCursor) {
        this.closeInputCursor = closeInputCursor;
    }

    public boolean isCloseOutputCursor() {
        return closeOutputCursor;
    }

    public void setCloseOutputCursor(boolean closeOutputCursor) {
        this.closeOutputCursor = closeOutputCursor;
    }

    @Override
    protected void write(ObjectNode node) {
        super.write(node);
        writeContextPath(node, "input", input);
        writeContextPath(node, "output", output);
        if (append) {
            node.put("append", true);
        }
        if (delay != 0) {
            node.put("delay", delay);
        }
        if (closeInputCursor) {
            node.put("closeInputCursor", true);
        }
        if (closeOutputCursor) {
            node.put("closeOutputCursor", true);
        }
    }

    @Override
    protected void read(JsonNode node) throws GloopException {
        super.read(node);
        input = readContextPath(node.get("input"));
        output = readContextPath(node.get("output"));
        append = node.path("append").asBoolean(false);
        delay = node.path("delay").asInt(0);
        closeInputCursor = node.path("closeInputCursor").asBoolean(false);
        closeOutputCursor = node.path("closeOutputCursor").asBoolean(false);
    }

    private static void writeContextPath(ObjectNode node, String field, GloopContextPath path) {
        if (path.getPath() != null && path.getPath().length > 0) {
            node.set(field, writePath(path.getPath()));
        }
    }

    private static GloopContextPath readContextPath(JsonNode array) {
        String[] path = readPath(array);
        return new GloopContextPath(path == null ? "" : String.join(".", path));
    }
}
