/*
 * Supplies the fixed table of object types, mapping each shown label to the type string that is
 * sent as the command parameter.
 */
package io.toro.coder.gloop.ui.handlers;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.eclipse.core.commands.IParameterValues;

public class AddGloopObjectParameterValues implements IParameterValues {

    /**
     * Guava's ImmutableMap keeps insertion order, so readers see entries in the order listed, and
     * build() rejects a repeated key.
     */
    public static final Map<String,String> values = new ImmutableMap.Builder<String,String>()
            .put("String", "string")
            .put("Model", "model")
            .put("Boolean", "boolean")
            .put("Byte", "byte")
            .put("Short", "short")
            .put("Integer", "int")
            .put("Long", "long")
            .put("Float", "float")
            .put("Double", "double")
            .put("Big Decimal", "bigDecimal")
            .put("Big Integer", "bigInteger")
            .put("Character", "character")
            .put("Byte Array", "byte[]")
            .put("Date", "date")
            .put("Object", "object")
            .build();

    @Override
    public Map<String,String> getParameterValues() {
        return values;
    }

}
