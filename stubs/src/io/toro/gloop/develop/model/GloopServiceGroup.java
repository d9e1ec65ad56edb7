// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.develop.model;

import java.util.List;

/** A code class whose static methods are services. */
public class GloopServiceGroup implements GloopDevelopModel {

    private final String serviceGroupClassName;
    private final List<GloopCodeServiceMetadata> methods;
    private final int lineNumber;

    /** @param lineNumber the class's line in its source file */
    public GloopServiceGroup(String serviceGroupClassName, List<GloopCodeServiceMetadata> methods, int lineNumber) {
        this.serviceGroupClassName = serviceGroupClassName;
        this.methods = List.copyOf(methods);
        this.lineNumber = lineNumber;
    }

    /** The simple class name. */
    public String getName() {
        return serviceGroupClassName.substring(serviceGroupClassName.lastIndexOf('.') + 1);
    }

    /** The fully qualified class name. */
    public String getServiceGroupClassName() {
        return serviceGroupClassName;
    }

    public List<GloopCodeServiceMetadata> getMethods() {
        return methods;
    }

    public int getLineNumber() {
        return lineNumber;
    }
}
