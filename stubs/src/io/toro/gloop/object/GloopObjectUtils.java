// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object;

/** Helpers for Gloop object names. */
public final class GloopObjectUtils {

	private GloopObjectUtils() {
	}

	/**
	 * Turns text into a valid property name (a Java identifier): other characters become {@code _}, and a name that
	 * starts with a digit (or is empty) gets a leading {@code _}.
	 */
	public static String sanitiseObjectName(String name) {
		StringBuilder sanitised = new StringBuilder();
		for (char c : (name == null ? "" : name).toCharArray()) {
			sanitised.append(Character.isJavaIdentifierPart(c) && !Character.isIdentifierIgnorable(c) ? c : '_');
		}
		if (sanitised.length() == 0 || !Character.isJavaIdentifierStart(sanitised.charAt(0))) {
			sanitised.insert(0, '_');
		}
		return sanitised.toString();
	}
}
