// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step.invoke.util;

import java.util.Map;

/** Class lookup for the type names of invoked code (method parameters and returns). */
public final class InvokeCodeUtils {

    private static final Map<String, Class<?>> PRIMITIVES = Map.of("boolean", boolean.class, "byte", byte.class,
            "char", char.class, "short", short.class, "int", int.class, "long", long.class, "float", float.class,
            "double", double.class, "void", void.class);

    private InvokeCodeUtils() {
    }

    /**
     * The class of a type name: a primitive, a (nested, dotted or $-separated) class name, or either with
     * trailing "[]" for arrays.
     */
    public static Class<?> getClass(String typeName) throws ClassNotFoundException {
        String name = typeName.trim();
        if (name.endsWith("[]")) {
            return getClass(name.substring(0, name.length() - 2)).arrayType();
        }
        Class<?> primitive = PRIMITIVES.get(name);
        if (primitive != null) {
            return primitive;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = InvokeCodeUtils.class.getClassLoader();
        }
        while (true) {
            try {
                return Class.forName(name, false, loader);
            } catch (ClassNotFoundException e) {
                int dot = name.lastIndexOf('.');
                if (dot < 0) {
                    throw new ClassNotFoundException(typeName);
                }
                name = name.substring(0, dot) + '$' + name.substring(dot + 1); // maybe a nested class
            }
        }
    }
}
