// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.toro.gloop.Gloop;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.GloopMarshaller;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.service.sql.CustomSqlService;

/**
 * A service: name, comments, input and output models and its REST exposure (URL paths, HTTP methods,
 * body parameter). Persisted as JSON by {@link #marshall()} / {@link #unmarshall(String)}.
 */
public abstract class AbstractGloopService {

    private static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private String name;
    private String comments;
    private GloopModel input = new GloopModel("input");
    private GloopModel output = new GloopModel("output");
    private final List<String> paths = new ArrayList<>();
    private final List<String> methods = new ArrayList<>();
    private String bodyParameter;
    private boolean validateInput;
    private boolean validateOutput;

    protected AbstractGloopService() {
    }

    protected AbstractGloopService(String name) {
        this.name = name;
    }

    /** The service type name: "gloop" or "customSql". */
    public abstract String getType();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public GloopModel getInput() {
        return input;
    }

    public void setInput(GloopModel input) {
        this.input = input == null ? new GloopModel("input") : input;
    }

    public GloopModel getOutput() {
        return output;
    }

    public void setOutput(GloopModel output) {
        this.output = output == null ? new GloopModel("output") : output;
    }

    /** REST URL paths, e.g. "/customers/{id}" (live list). */
    public List<String> getPaths() {
        return paths;
    }

    /** REST HTTP method names, e.g. "GET" (live list). */
    public List<String> getMethods() {
        return methods;
    }

    /** The HTTP method names in upper case. */
    public List<String> getMethodsAsStrings() {
        return methods.stream().map(m -> m.toUpperCase(Locale.ROOT)).collect(Collectors.toList());
    }

    /** The name of the input property that receives the request body. */
    public String getBodyParameter() {
        return bodyParameter;
    }

    public void setBodyParameter(String bodyParameter) {
        this.bodyParameter = bodyParameter;
    }

    /** Whether the input is validated against its model before the service runs. */
    public boolean isValidateInput() {
        return validateInput;
    }

    public void setValidateInput(boolean validateInput) {
        this.validateInput = validateInput;
    }

    /** Whether the output is validated against its model after the service runs. */
    public boolean isValidateOutput() {
        return validateOutput;
    }

    public void setValidateOutput(boolean validateOutput) {
        this.validateOutput = validateOutput;
    }

    /** The JSON form of the service. */
    public String marshall() {
        ObjectNode node = JSON.createObjectNode();
        write(node);
        try {
            return JSON.writeValueAsString(node);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void write(ObjectNode node) {
        node.put("type", getType());
        putText(node, "name", name);
        putText(node, "comments", comments);
        node.set("input", GloopMarshaller.toNode(input));
        node.set("output", GloopMarshaller.toNode(output));
        if (!paths.isEmpty()) {
            paths.forEach(node.putArray("paths")::add);
        }
        if (!methods.isEmpty()) {
            methods.forEach(node.putArray("methods")::add);
        }
        putText(node, "bodyParameter", bodyParameter);
        if (validateInput) {
            node.put("validateInput", true);
        }
        if (validateOutput) {
            node.put("validateOutput", true);
        }
    }

    protected void read(JsonNode node) throws GloopException {
        name = text(node, "name");
        comments = text(node, "comments");
        setInput(readModel(node.get("input")));
        setOutput(readModel(node.get("output")));
        paths.clear();
        node.path("paths").forEach(p -> paths.add(p.asText()));
        methods.clear();
        node.path("methods").forEach(m -> methods.add(m.asText()));
        bodyParameter = text(node, "bodyParameter");
        validateInput = node.path("validateInput").asBoolean(false);
        validateOutput = node.path("validateOutput").asBoolean(false);
    }

    private static GloopModel readModel(JsonNode node) throws GloopException {
        if (node == null || node.isNull()) {
            return null;
        }
        try {
            if (GloopMarshaller.fromNode(node, Gloop.getResolver()) instanceof GloopModel model) {
                return model;
            }
        } catch (IllegalArgumentException e) {
            throw new GloopException("Invalid model: " + e.getMessage(), e);
        }
        throw new GloopException("Not a model: " + node);
    }

    private static void putText(ObjectNode node, String field, String value) {
        if (value != null) {
            node.put(field, value);
        }
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    /** Reads a service from its JSON form; models are read with Gloop's resolver. */
    public static AbstractGloopService unmarshall(String json) throws GloopException {
        try {
            return readService(JSON.readTree(json));
        } catch (JsonProcessingException e) {
            throw new GloopException("Invalid Gloop service: " + e.getOriginalMessage(), e);
        }
    }

    public static AbstractGloopService unmarshall(Reader reader) throws GloopException {
        try {
            return readService(JSON.readTree(reader));
        } catch (IOException e) {
            throw new GloopException("Invalid Gloop service: " + e.getMessage(), e);
        }
    }

    private static AbstractGloopService readService(JsonNode node) throws GloopException {
        if (node == null || !node.isObject()) {
            throw new GloopException("A Gloop service must be a JSON object");
        }
        AbstractGloopService service = "customSql".equals(node.path("type").asText())
                ? new CustomSqlService()
                : new GloopService();
        service.read(node);
        return service;
    }
}
