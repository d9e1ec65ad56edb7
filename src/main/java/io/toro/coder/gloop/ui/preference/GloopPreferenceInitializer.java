/*
 * Seeds defaults for four step-filter preferences, all enabled, in the plugin's preference store;
 * a default applies only where no explicit value has been stored.
 */
package io.toro.coder.gloop.ui.preference;

import io.toro.coder.gloop.ui.GloopUIPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class GloopPreferenceInitializer extends AbstractPreferenceInitializer {

	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore store = GloopUIPlugin.getPreferences();
		
		store.setDefault("stepFilter.methodSignatures", true);
		store.setDefault("stepFilter.namedParameters", true);
		store.setDefault("stepFilter.gloovyScriptLines", true);
		store.setDefault("stepFilter.mapLines", true);
	}

}
