// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step.invoke;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.toro.gloop.exception.GloopException;

/** Invokes a Flux service by its namespace. */
public class InvokeFluxStep extends InvokeStep<InvokeFluxStep> {

    private String namespace;

    public InvokeFluxStep() {
    }

    public InvokeFluxStep(String namespace) {
        this.namespace = namespace;
    }

    @Override
    public String getType() {
        return "invokeFlux";
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    @Override
    protected void write(ObjectNode node) {
        super.write(node);
        putText(node, "namespace", namespace);
    }

    @Override
    protected void read(JsonNode node) throws GloopException {
        super.read(node);
        namespace = text(node, "namespace");
    }
}
