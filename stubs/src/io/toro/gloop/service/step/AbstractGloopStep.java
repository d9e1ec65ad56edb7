// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.toro.gloop.Gloop;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.GloopMarshaller;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.service.AbstractGloopService;
import io.toro.gloop.service.step.block.BlockStep;
import io.toro.gloop.service.step.block.BlockStepType;

/** Base of all steps: type name, label, comments, enabled flag, parent and line number. */
public abstract class AbstractGloopStep implements Step {

    private String label;
    private String comments;
    private boolean enabled = true;
    private Step parent;

    /** The step type name, e.g. "map", "fork", "invokeCode", "mapline". */
    public abstract String getType();

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String getKey() {
        return label;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Step getParent() {
        return parent;
    }

    public void setParent(Step parent) {
        this.parent = parent;
    }

    @Override
    public List<Step> children() {
        return Collections.emptyList();
    }

    /**
     * The 1-based position of this step in a depth-first walk of the service's step tree (the service is
     * line 0; try/catch/finally parts of a block count as lines), -1 if not found under its root.
     */
    @Override
    public int getLineNumber() {
        Step root = this;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        int[] counter = { root instanceof AbstractGloopService ? 0 : 1 };
        return root == this || find(root, this, counter) ? counter[0] : -1;
    }

    private static boolean find(Step node, Step target, int[] counter) {
        for (Step child : lineChildren(node)) {
            counter[0]++;
            if (child == target || find(child, target, counter)) {
                return true;
            }
        }
        return false;
    }

    private static List<? extends Step> lineChildren(Step node) {
        if (node instanceof BlockStep block && block.getBlockType() != BlockStepType.BLOCK) {
            String type = block.getBlockType().name();
            List<Step> parts = new ArrayList<>();
            parts.add(block.getBlockStepChild());
            if (type.contains("CATCH")) {
                parts.add(block.getCatchStepChild());
            }
            if (type.contains("FINALLY")) {
                parts.add(block.getFinallyStepChild());
            }
            return parts;
        }
        return node.children();
    }

    /** "serviceName:lineNumber". */
    public String getFileAndLineNumber() {
        Step root = this;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        String file = root instanceof AbstractGloopService service ? service.getName() : getType();
        return file + ":" + getLineNumber();
    }

    @Override
    public String marshall() {
        return StepUtils.toNode(this).toString();
    }

    /** A deep copy (through the JSON form) without a parent. */
    @Override
    public AbstractGloopStep clone() {
        try {
            return StepUtils.fromNode(StepUtils.toNode(this));
        } catch (GloopException e) {
            throw new IllegalStateException("Failed to copy " + getType() + " step", e);
        }
    }

    // Persistence, overridden by each step type (calling super)

    protected void write(ObjectNode node) {
        putText(node, "label", label);
        putText(node, "comments", comments);
        if (!enabled) {
            node.put("enabled", false);
        }
    }

    protected void read(JsonNode node) throws GloopException {
        label = text(node, "label");
        comments = text(node, "comments");
        enabled = node.path("enabled").asBoolean(true);
    }

    protected static void putText(ObjectNode node, String field, String value) {
        if (value != null) {
            node.put(field, value);
        }
    }

    protected static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    protected static ArrayNode writePath(String[] path) {
        ArrayNode array = JsonNodeFactory.instance.arrayNode();
        for (String segment : path) {
            array.add(segment);
        }
        return array;
    }

    protected static String[] readPath(JsonNode array) {
        if (array == null || !array.isArray()) {
            return null;
        }
        String[] path = new String[array.size()];
        for (int i = 0; i < path.length; i++) {
            path[i] = array.get(i).asText();
        }
        return path;
    }

    protected static ArrayNode writeSteps(List<? extends Step> steps) {
        ArrayNode array = JsonNodeFactory.instance.arrayNode();
        for (Step step : steps) {
            array.add(StepUtils.toNode((AbstractGloopStep) step));
        }
        return array;
    }

    /** Reads the steps of a JSON array into the list, each of which must be of the given type. */
    protected static <T extends Step> void readSteps(JsonNode array, List<T> into, Class<T> type)
            throws GloopException {
        if (array == null) {
            return;
        }
        for (JsonNode item : array) {
            AbstractGloopStep step = StepUtils.fromNode(item);
            if (!type.isInstance(step)) {
                throw new GloopException("Unexpected '" + step.getType() + "' step here");
            }
            into.add(type.cast(step));
        }
    }

    protected static ObjectNode writeObject(GloopObject<?> object) {
        return GloopMarshaller.toNode(object);
    }

    protected static GloopObject<?> readObject(JsonNode node) throws GloopException {
        try {
            return GloopMarshaller.fromNode(node, Gloop.getResolver());
        } catch (IllegalArgumentException e) {
            throw new GloopException("Invalid Gloop object: " + e.getMessage(), e);
        }
    }
}
