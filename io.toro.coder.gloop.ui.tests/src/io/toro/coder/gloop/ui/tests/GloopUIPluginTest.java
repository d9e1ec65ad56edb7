/*
 * Checks that the Gloop UI bundle is active and that its four step filter preferences default to
 * true. It also checks that the label lookups give display text for known step and object type
 * keys and "Unknown" for any other key.
 */
package io.toro.coder.gloop.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import io.toro.coder.gloop.ui.GloopUIPlugin;

public class GloopUIPluginTest {

	@Test
	public void pluginStartsWithItsPreferencesAndLabels() {
		IPreferenceStore preferences = GloopUIPlugin.getPreferences();

		assertEquals(Bundle.ACTIVE, Platform.getBundle("io.toro.coder.gloop.ui").getState());
		for (String filter : new String[] { "methodSignatures", "namedParameters", "gloovyScriptLines", "mapLines" }) {
			// The filter name is the assertion message, so a failure names the preference key.
			assertTrue(preferences.getDefaultBoolean("stepFilter." + filter), filter);
		}
		assertEquals("Iterate", GloopUIPlugin.getStepTypeLabel("iterate"));
		assertEquals("Unknown", GloopUIPlugin.getStepTypeLabel("nonsense"));
		assertEquals("Big Decimal", GloopUIPlugin.getObjectTypeLabel("bigDecimal"));
		assertEquals("Unknown", GloopUIPlugin.getObjectTypeLabel("nonsense"));
	}
}
