// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.develop.model;

import io.toro.gloop.object.property.GloopModel;

/** Describes an invokable Gloop service: its name (namespace), comments and input/output models. */
public class GloopServiceMetadata implements GloopDevelopModel {

    private final String name;
    private final String comments;
    private final GloopModel input;
    private final GloopModel output;

    public GloopServiceMetadata(String name, String comments, GloopModel input, GloopModel output) {
        this.name = name;
        this.comments = comments;
        this.input = input == null ? new GloopModel("input") : input;
        this.output = output == null ? new GloopModel("output") : output;
    }

    /** The namespace, e.g. "io.example.services.GetCustomer" (for code: the method name). */
    public String getName() {
        return name;
    }

    /** The name as a path, e.g. "io/example/services/GetCustomer". */
    public String getStringPath() {
        return name == null ? null : name.replace('.', '/');
    }

    public String getComments() {
        return comments;
    }

    public GloopModel getInput() {
        return input;
    }

    public GloopModel getOutput() {
        return output;
    }

    /** "void" without output properties, otherwise the output model type. */
    public String getReturnType(boolean simpleName) {
        if (output.getGloopProperties().isEmpty()) {
            return "void";
        }
        return simpleName ? GloopModel.class.getSimpleName() : GloopModel.class.getName();
    }

    public String getReturnType() {
        return getReturnType(false);
    }
}
