// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step.invoke;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.toro.gloop.Gloop;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.step.ChildList;
import io.toro.gloop.service.step.contextediting.AbstractContextEditingStep;
import io.toro.gloop.service.step.mapline.MaplineStep;

/**
 * Invokes a service: input lines map the context into the service's input model, output lines map its
 * output model back. The models are "loaded" once set from the invoked service.
 */
public abstract class InvokeStep<T extends InvokeStep<T>> extends AbstractContextEditingStep {

    private final List<MaplineStep> inputs = new ChildList<>(this);
    private final List<MaplineStep> outputs = new ChildList<>(this);
    private GloopModel inputModel = new GloopModel("input");
    private GloopModel outputModel = new GloopModel("output");
    private boolean inputModelLoaded;
    private boolean outputModelLoaded;
    private boolean async;
    private String originalComments;

    /** Input map lines and set steps (live list). */
    public List<MaplineStep> getInputs() {
        return inputs;
    }

    /** Output map lines and set steps (live list). */
    public List<MaplineStep> getOutputs() {
        return outputs;
    }

    /** @param load load the models from the invoked service first (with Gloop's resolver) if not loaded */
    public GloopModel getInputModel(boolean load) {
        loadIf(load);
        return inputModel;
    }

    /** @param load load the models from the invoked service first (with Gloop's resolver) if not loaded */
    public GloopModel getOutputModel(boolean load) {
        loadIf(load);
        return outputModel;
    }

    private void loadIf(boolean load) {
        if (load && !(inputModelLoaded && outputModelLoaded) && Gloop.getResolver() != null) {
            loadModels(Gloop.getResolver());
        }
    }

    public void setInputModel(GloopModel inputModel) {
        this.inputModel = inputModel == null ? new GloopModel("input") : inputModel;
        inputModelLoaded = inputModel != null;
    }

    public void setOutputModel(GloopModel outputModel) {
        this.outputModel = outputModel == null ? new GloopModel("output") : outputModel;
        outputModelLoaded = outputModel != null;
    }

    public boolean isInputModelLoaded() {
        return inputModelLoaded;
    }

    public boolean isOutputModelLoaded() {
        return outputModelLoaded;
    }

    /**
     * Sets the input/output models (and original comments) from the invoked service found with the
     * resolver; nothing when it cannot be found (or, by default, for services a resolver does not know).
     */
    public void loadModels(GloopResolver resolver) {
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    /** The comments of the invoked service. */
    public String getOriginalComments() {
        return originalComments;
    }

    public void setOriginalComments(String originalComments) {
        this.originalComments = originalComments;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T clone() {
        return (T) super.clone();
    }

    @Override
    protected void write(ObjectNode node) {
        super.write(node);
        if (async) {
            node.put("async", true);
        }
        putText(node, "originalComments", originalComments);
        if (!inputs.isEmpty()) {
            node.set("inputs", writeSteps(inputs));
        }
        if (!outputs.isEmpty()) {
            node.set("outputs", writeSteps(outputs));
        }
        if (inputModelLoaded) {
            node.set("inputModel", writeObject(inputModel));
        }
        if (outputModelLoaded) {
            node.set("outputModel", writeObject(outputModel));
        }
    }

    @Override
    protected void read(JsonNode node) throws GloopException {
        super.read(node);
        async = node.path("async").asBoolean(false);
        originalComments = text(node, "originalComments");
        inputs.clear();
        readSteps(node.get("inputs"), inputs, MaplineStep.class);
        outputs.clear();
        readSteps(node.get("outputs"), outputs, MaplineStep.class);
        setInputModel(node.has("inputModel") ? (GloopModel) readObject(node.get("inputModel")) : null);
        setOutputModel(node.has("outputModel") ? (GloopModel) readObject(node.get("outputModel")) : null);
    }
}
