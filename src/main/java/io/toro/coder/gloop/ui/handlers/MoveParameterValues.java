/*
 * Supplies the allowed values of the Move direction parameter, mapping the display names Up, Down,
 * Right and Left to the lowercase strings handlers receive.
 */
package io.toro.coder.gloop.ui.handlers;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.eclipse.core.commands.IParameterValues;

public class MoveParameterValues implements IParameterValues {

	private Map<String,String> values;

	@Override
	public Map<String,String> getParameterValues() {
		// The immutable map is built on the first call and reused afterwards.
		if (values==null) {
			
			values = new ImmutableMap.Builder<String,String>()
				.put("Up", "up")
				.put("Down", "down")
				.put("Right", "right")
				.put("Left", "left")
				.build();
			
		}
		return values;
	}
}
