/*
 * Lists the copy formats offered by the copy-as command, keyed by display label with the command
 * parameter value as each entry.
 */
package io.toro.coder.gloop.ui.handlers;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.eclipse.core.commands.IParameterValues;

public class CopyGloopObjectAsParameterValues implements IParameterValues {

  /**
   * These values are the cases that CopyGloopObjectAsHandler switches on.
   */
  public static final String JSON = "json";
  public static final String XML = "xml";
  public static final String YAML = "yaml";
  public static final String GLOOP_DOC = "gloopDoc";

  /**
   * The ImmutableMap builder keeps insertion order and cannot be modified afterwards.
   */
  public static final Map<String, String> values = new ImmutableMap.Builder<String, String>()
      .put("JSON", JSON).put("XML", XML).put("YAML", YAML).put("Gloop Doc", GLOOP_DOC).build();

  @Override
  public Map getParameterValues() {
    return values;
  }

}
