/*
 * Supplies the WrapIn command's type parameter as a map from display labels to type ids, built on
 * the first request and cached in values.
 */
package io.toro.coder.gloop.ui.handlers;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.eclipse.core.commands.IParameterValues;

public class WrapInParameterValues implements IParameterValues {

	private Map<String, String> values;

	public WrapInParameterValues() {
		// NOP
	}

	@Override
	public Map<String, String> getParameterValues() {
		if (values == null) {
			// ImmutableMap keeps insertion order and cannot be modified by callers.
			values = new ImmutableMap.Builder<String, String>().put("Fork", "fork")
					.put("Block", "block").put("Iterate", "iterate").put("While", "while")
					.put("Concurrent", "concurrent").put("Random", "random").build();
		}

		return values;
	}

}
