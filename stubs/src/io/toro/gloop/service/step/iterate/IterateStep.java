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

    @Override
    protected void write(ObjectNode node) {
        super.write(node);
        writeContextPath(node, "input", input);
        writeContextPath(node, "output", output);
    }

    @Override
    protected void read(JsonNode node) throws GloopException {
        super.read(node);
        input = readContextPath(node.get("input"));
        output = readContextPath(node.get("output"));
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
