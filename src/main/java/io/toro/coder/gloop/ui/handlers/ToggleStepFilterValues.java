/*
 * Defines the step filter ids and the map from menu labels to those ids. The ids form the suffix
 * of the "stepFilter." preferences and are the keys of the filter icon map. The map is built on
 * the first call, the same instance is returned afterwards, and ImmutableMap keeps this insertion
 * order when iterated.
 */
package io.toro.coder.gloop.ui.handlers;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.eclipse.core.commands.IParameterValues;

public class ToggleStepFilterValues implements IParameterValues {
	
	public static final String SHOW_METHOD_SIGNATURES = "methodSignatures";
	public static final String SHOW_NAMED_PARAMETERS = "namedParameters";
	public static final String SHOW_GLOOVY_SCRIPT_LINES = "gloovyScriptLines";
	public static final String SHOW_MAP_LINES = "mapLines";

	private Map<String, String> values;

	@Override
	public Map<String, String> getParameterValues() {
		if (values == null) {
			values = new ImmutableMap.Builder<String, String>()
					.put("Show method signatures", SHOW_METHOD_SIGNATURES)
					.put("Show named parameters", SHOW_NAMED_PARAMETERS)
					.put("Show Gloovy script lines", SHOW_GLOOVY_SCRIPT_LINES)
					.put("Show Map lines and Set steps", SHOW_MAP_LINES).build();
		}
		return values;
	}

}
