// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.service.step.block.BlockStep;
import io.toro.gloop.service.step.breakstep.BreakStep;
import io.toro.gloop.service.step.concurrent.ConcurrentStep;
import io.toro.gloop.service.step.fork.ForkStep;
import io.toro.gloop.service.step.gloovy.GloovyStep;
import io.toro.gloop.service.step.invoke.InvokeCodeStep;
import io.toro.gloop.service.step.invoke.InvokeFluxStep;
import io.toro.gloop.service.step.invoke.InvokeGloopStep;
import io.toro.gloop.service.step.iterate.IterateStep;
import io.toro.gloop.service.step.map.MapStep;
import io.toro.gloop.service.step.mapline.MaplineStep;
import io.toro.gloop.service.step.random.RandomStep;
import io.toro.gloop.service.step.set.SetStep;
import io.toro.gloop.service.step.whilestep.WhileStep;

/** Reads steps from their JSON form (as written by {@link Step#marshall()}). */
public final class StepUtils {

    private static final ObjectMapper JSON = new ObjectMapper();

    private static final Map<String, Supplier<AbstractGloopStep>> TYPES = Map.ofEntries(
            Map.entry("map", MapStep::new), Map.entry("fork", ForkStep::new), Map.entry("block", BlockStep::new),
            Map.entry("iterate", IterateStep::new), Map.entry("while", WhileStep::new),
            Map.entry("break", BreakStep::new), Map.entry("gloovy", GloovyStep::new),
            Map.entry("concurrent", ConcurrentStep::new), Map.entry("random", RandomStep::new),
            Map.entry("invokeCode", InvokeCodeStep::new), Map.entry("invokeGloop", InvokeGloopStep::new),
            Map.entry("invokeFlux", InvokeFluxStep::new), Map.entry("mapline", MaplineStep::new),
            Map.entry("set", SetStep::new));

    private static final List<String> NESTED = List.of("declare", "unload", "inputs", "outputs", "inputModel",
            "outputModel", "lines", "children", "catch", "finally");

    private StepUtils() {
    }

    /**
     * Steps of a service tree from JSON text, a parsed JSON structure (maps/lists) or a Jackson node:
     * a {@link Step} for an object, a List of steps for an array. Map lines are refused.
     */
    public static Object from(Object data) throws GloopException {
        return read(data, false);
    }

    /** Map lines (and set steps) from JSON text or structure: a {@link Step} or a List of steps. */
    public static Object linesFrom(Object data) throws GloopException {
        return read(data, true);
    }

    private static Object read(Object data, boolean lines) throws GloopException {
        JsonNode node = toTree(data);
        if (node.isArray()) {
            List<Step> steps = new ArrayList<>();
            for (JsonNode item : node) {
                steps.add(readOne(item, lines));
            }
            return steps;
        }
        return readOne(node, lines);
    }

    private static Step readOne(JsonNode node, boolean lines) throws GloopException {
        AbstractGloopStep step = fromNode(node);
        if ((step instanceof MaplineStep) != lines) {
            throw new GloopException("'" + step.getType() + "' is " + (lines ? "not a map line" : "a map line"));
        }
        return step;
    }

    private static JsonNode toTree(Object data) throws GloopException {
        try {
            if (data instanceof JsonNode node) {
                return node;
            }
            if (data instanceof String text) {
                return JSON.readTree(text);
            }
            return JSON.valueToTree(data);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            throw new GloopException("Not a JSON step: " + e.getMessage(), e);
        }
    }

    /** The JSON form of a step: {"type": ..., ...fields of the step type}. */
    public static ObjectNode toNode(AbstractGloopStep step) {
        ObjectNode node = JSON.createObjectNode();
        node.put("type", step.getType());
        step.write(node);
        for (String nested : NESTED) { // nested content after the step's own fields
            JsonNode value = node.remove(nested);
            if (value != null) {
                node.set(nested, value);
            }
        }
        return node;
    }

    /** A step from its JSON form. */
    public static AbstractGloopStep fromNode(JsonNode node) throws GloopException {
        Supplier<AbstractGloopStep> type = node == null ? null : TYPES.get(node.path("type").asText());
        if (type == null) {
            throw new GloopException("Unknown step type in " + node);
        }
        AbstractGloopStep step = type.get();
        step.read(node);
        return step;
    }
}
