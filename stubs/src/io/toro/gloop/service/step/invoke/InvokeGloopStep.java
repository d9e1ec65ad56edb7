// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step.invoke;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.AbstractGloopService;

/** Invokes a Gloop service by its name (namespace). */
public class InvokeGloopStep extends InvokeStep<InvokeGloopStep> {

    private String name;

    public InvokeGloopStep() {
    }

    public InvokeGloopStep(String name) {
        this.name = name;
    }

    @Override
    public String getType() {
        return "invokeGloop";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Copies the invoked service's input and output models and comments. */
    @Override
    public void loadModels(GloopResolver resolver) {
        AbstractGloopService service;
        try {
            service = name == null ? null : resolver.resolveService(name);
        } catch (GloopException e) {
            return;
        }
        if (service != null) {
            setInputModel(service.getInput().clone());
            setOutputModel(service.getOutput().clone());
            setOriginalComments(service.getComments());
        }
    }

    @Override
    protected void write(ObjectNode node) {
        super.write(node);
        putText(node, "service", name);
    }

    @Override
    protected void read(JsonNode node) throws GloopException {
        super.read(node);
        name = text(node, "service");
    }
}
