// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object;

/** A dotted path (empty for {@code null} or {@code ""}) to a property in a Gloop context, e.g. {@code "person.address.street"}. */
public class GloopContextPath {

	private final String[] path;

	public GloopContextPath(String path) {
		this.path = path == null || path.isEmpty() ? new String[0] : path.split("\\.");
	}

	public String[] getPath() {
		return path.clone();
	}

	@Override
	public String toString() {
		return String.join(".", path);
	}
}
