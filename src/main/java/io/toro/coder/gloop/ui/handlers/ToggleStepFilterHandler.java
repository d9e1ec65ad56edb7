/*
 * Flips boolean preferences named "stepFilter." plus a filter id, and reports their values as the
 * check state of menu items. With a filter parameter, only that preference changes. Without one,
 * three filters are set together to the inverse of the method signatures filter.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.ui.GloopUIPlugin;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

public class ToggleStepFilterHandler extends AbstractHandler implements IElementUpdater {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		String filter =
				event.getParameter("io.toro.coder.gloop.ui.commands.ToggleStepFilter.filter");
		IPreferenceStore preferences = GloopUIPlugin.getPreferences();
		if (StringUtils.isNotBlank(filter)) {
			// For example, filter "mapLines" gives the preference "stepFilter.mapLines". An unset
			// preference reads as its default, which is false unless a default is registered.
			final String prefName =
					(new StringBuilder().append("stepFilter.").append(filter)).toString();
			boolean value = preferences.getBoolean(prefName);
			preferences.setValue(prefName, !value);
		} else {
			// no filter given: toggle the main filters together, following the method signatures filter
			boolean value = preferences
					.getBoolean("stepFilter." + ToggleStepFilterValues.SHOW_METHOD_SIGNATURES);
			// All three filters take the inverse of the signatures value; named parameters is not
			// touched. For example, signatures true and map lines false both become false.
			value = !value;
			preferences.setValue("stepFilter." + ToggleStepFilterValues.SHOW_METHOD_SIGNATURES,
					value);
			preferences.setValue("stepFilter." + ToggleStepFilterValues.SHOW_GLOOVY_SCRIPT_LINES,
					value);
			preferences.setValue("stepFilter." + ToggleStepFilterValues.SHOW_MAP_LINES, value);
		}
		return null;
	}

	@Override
	public void updateElement(UIElement element, @SuppressWarnings("rawtypes") Map parameters) {

		// A missing, non-String or blank parameter leaves the element's check state unchanged.
		final Object param = parameters.get("io.toro.coder.gloop.ui.commands.ToggleStepFilter.filter");
		if (param instanceof String) {
			String filter = (String) param;
			if (StringUtils.isNotBlank(filter)) {
				IPreferenceStore preferences = GloopUIPlugin.getPreferences();
				element.setChecked(
						preferences.getBoolean((new StringBuilder().append("stepFilter.").append(filter)).toString()));
			}
		}

	}
}
