/*
 * Supplies the choices for the IO view layout parameter by mapping a display label to each
 * ViewLayout constant name. For example, a constant named FOO_BAR gets the label "Foo_bar".
 * Collectors.toMap throws if two constants yield the same label, such as names that differ only in
 * case.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.ui.serviceviewer.IOView;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.IParameterValues;

public class SetIOViewParamaterValues implements IParameterValues {
	
	private Map<String, String> layoutTypes = Stream.of(IOView.ViewLayout.values())
		      .map(String::valueOf)
		      .collect(Collectors.toMap(s ->
		        StringUtils.capitalize(s.toLowerCase()),
		          Function.identity()));

	@Override
	public Map getParameterValues() {
		return layoutTypes;
	}

}
