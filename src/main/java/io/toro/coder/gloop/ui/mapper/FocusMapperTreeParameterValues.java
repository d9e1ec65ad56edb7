/*
 * Lists the allowed values of the focus-tree command parameter, mapping each display label to the
 * id that FocusMapperTreeHandler switches on.
 */
package io.toro.coder.gloop.ui.mapper;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.eclipse.core.commands.IParameterValues;

public class FocusMapperTreeParameterValues implements IParameterValues {

  public static final String INPUT_MAPPER_INPUT_TREE = "inputMapperInputTree";
  public static final String INPUT_MAPPER_OUTPUT_TREE = "inputMapperOutputTree";
  public static final String OUTPUT_MAPPER_INPUT_TREE = "outputMapperInputTree";
  public static final String OUTPUT_MAPPER_OUTPUT_TREE = "outputMapperOutputTree";
  /**
   * The immutable map keeps this insertion order and cannot be changed by callers. Its builder
   * would throw on a duplicate label.
   */
  public static final Map<String, String> values =
      new ImmutableMap.Builder<String, String>().put("Input Mapper Input Tree", INPUT_MAPPER_INPUT_TREE) //$NON-NLS-1$
          .put("Input Mapper Output Tree", INPUT_MAPPER_OUTPUT_TREE) //$NON-NLS-1$
          .put("Output Mapper Input Tree", OUTPUT_MAPPER_INPUT_TREE) //$NON-NLS-1$
          .put("Output Mapper Output Tree", OUTPUT_MAPPER_OUTPUT_TREE).build(); //$NON-NLS-1$

  @Override
  public Map<String, String> getParameterValues() {
    return values;
  }
}
