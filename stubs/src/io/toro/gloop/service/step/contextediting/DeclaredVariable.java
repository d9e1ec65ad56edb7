// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step.contextediting;

import java.util.ArrayList;
import java.util.List;

import io.toro.gloop.object.property.GloopObject;

/** Objects a step declares (adds to the context), under a target model path (empty: the root). */
public class DeclaredVariable {

    private String[] path;
    private final List<GloopObject<?>> variables = new ArrayList<>();

    public DeclaredVariable() {
    }

    public DeclaredVariable(String[] path) {
        this.path = path;
    }

    public String[] getPath() {
        return path;
    }

    public void setPath(String[] path) {
        this.path = path;
    }

    /** The declared objects (live list); generic so that callers can view it as raw or wildcard objects. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T extends GloopObject<?>> List<T> getVariables() {
        return (List) variables;
    }
}
