// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step.invoke;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.toro.gloop.exception.GloopException;

/** Invokes a static method of a (Groovy/Java) class. */
public class InvokeCodeStep extends InvokeStep<InvokeCodeStep> {

    private String className;
    private String methodName;
    private final List<String> parameters = new ArrayList<>();
    private final List<String> exceptions = new ArrayList<>();

    public InvokeCodeStep() {
    }

    /** @param parameters the parameter type names of the method */
    public InvokeCodeStep(String className, String methodName, List<String> parameters) {
        this.className = className;
        this.methodName = methodName;
        this.parameters.addAll(parameters);
    }

    @Override
    public String getType() {
        return "invokeCode";
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /** The parameter type names (live list). */
    public List<String> getParameters() {
        return parameters;
    }

    /** The type names of the exceptions the method throws (live list). */
    public List<String> getExceptions() {
        return exceptions;
    }

    @Override
    protected void write(ObjectNode node) {
        super.write(node);
        putText(node, "className", className);
        putText(node, "methodName", methodName);
        parameters.forEach(node.putArray("parameters")::add);
        if (!exceptions.isEmpty()) {
            exceptions.forEach(node.putArray("exceptions")::add);
        }
    }

    @Override
    protected void read(JsonNode node) throws GloopException {
        super.read(node);
        className = text(node, "className");
        methodName = text(node, "methodName");
        parameters.clear();
        node.path("parameters").forEach(p -> parameters.add(p.asText()));
        exceptions.clear();
        node.path("exceptions").forEach(e -> exceptions.add(e.asText()));
    }
}
