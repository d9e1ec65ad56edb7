// Stand-in for the Integrate (Martini) server library (io.toro.integrate), written from the plug-in's calls.
package io.toro.integrate.core.ipackage;

/**
 * An Integrate package: its name and version (null if its descriptor names none).
 */
public record Package(String name, String version) {
}
