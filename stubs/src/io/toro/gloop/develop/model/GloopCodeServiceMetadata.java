// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.develop.model;

import java.util.List;

import io.toro.gloop.object.property.GloopModel;

/** Describes a static method of a code class (a service group) that steps can invoke. */
public class GloopCodeServiceMetadata extends GloopServiceMetadata {

    private final String className;
    private final List<String> parameters;
    private final String returnType;
    private final List<String> exceptions;
    private final int lineNumber;

    /**
     * @param parameters the parameter type names, in the order of the input model's children
     * @param returnType the fully qualified return type name, "void" for none
     * @param lineNumber the method's line in its source file
     */
    public GloopCodeServiceMetadata(String className, String methodName, List<String> parameters, String returnType,
            List<String> exceptions, String comments, GloopModel input, GloopModel output, int lineNumber) {
        super(methodName, comments, input, output);
        this.className = className;
        this.parameters = List.copyOf(parameters);
        this.returnType = returnType == null ? "void" : returnType;
        this.exceptions = List.copyOf(exceptions);
        this.lineNumber = lineNumber;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return getName();
    }

    public List<String> getParameters() {
        return parameters;
    }

    public List<String> getExceptions() {
        return exceptions;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public String getReturnType(boolean simpleName) {
        if (!simpleName) {
            return returnType;
        }
        String type = returnType.replaceAll("<.*", "");
        return returnType.substring(type.lastIndexOf('.') + 1);
    }
}
