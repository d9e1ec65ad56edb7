// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.property;

/** A Gloop boolean. */
public class GloopBoolean extends GloopObject<Boolean> implements XmlAttributable {

	public GloopBoolean(String name) {
		super(name, "boolean", Boolean.class);
	}

	@Override
	protected Boolean convert(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		String text = value instanceof String ? ((String) value).trim() : null;
		if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
			return Boolean.valueOf(text);
		}
		if ("".equals(text)) {
			return null;
		}
		throw new IllegalArgumentException("Not a valid boolean: " + value);
	}
}
