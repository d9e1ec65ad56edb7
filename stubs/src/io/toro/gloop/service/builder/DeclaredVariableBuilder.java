// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.builder;

import io.toro.gloop.object.builder.GloopObjectBuilder;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.service.step.contextediting.DeclaredVariable;

/** Builds a declared variable at the root of the context. */
public class DeclaredVariableBuilder {

    private final DeclaredVariable variable = new DeclaredVariable();

    public static DeclaredVariableBuilder New() {
        return new DeclaredVariableBuilder();
    }

    public DeclaredVariableBuilder variable(GloopObject<?> object) {
        variable.<GloopObject<?>>getVariables().add(object);
        return this;
    }

    public DeclaredVariableBuilder variable(GloopObjectBuilder<?> object) {
        return variable(object.build());
    }

    public DeclaredVariable build() {
        return variable;
    }
}
