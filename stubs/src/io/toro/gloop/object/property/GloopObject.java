// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.property;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import io.toro.gloop.object.GloopMarshaller;

/**
 * A named, typed Gloop property. Its value is a {@code T}, or a {@code List<T>} when it is an array. The default value
 * is kept as given (raw, e.g. text from an annotation) and parsed to the type on {@link #getDefaultValue()}.
 */
public abstract class GloopObject<T> {

	private final String type;
	private final Class<T> typeClass;
	private String name;
	private String comments;
	private boolean array;
	private boolean allowNull = true;
	private Object defaultValue;
	private boolean xmlAttribute;
	private String alias;
	private boolean required;
	private String namespaceUri;
	private Integer minArraySize;
	private Integer maxArraySize;
	private String validateExpression;
	private String outputExpression;
	Object value;
	GloopModel parent;

	protected GloopObject(String name, String type, Class<T> typeClass) {
		this.name = name;
		this.type = type;
		this.typeClass = typeClass;
	}

	/** Converts one (non-array) value to this type; throws {@link IllegalArgumentException} if it can't. */
	protected abstract T convert(Object value);

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The Gloop type name, e.g. {@code "string"}, {@code "integer"}, {@code "model"}. */
	public String getType() {
		return type;
	}

	public Class<T> getTypeClass() {
		return typeClass;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public boolean isArray() {
		return array;
	}

	public void setArray(boolean array) {
		if (this.array == array) {
			return;
		}
		this.array = array;
		if (value != null) {
			value = array ? new ArrayList<>(Collections.singletonList(value))
					: ((List<?>) value).isEmpty() ? null : ((List<?>) value).get(0);
		}
	}

	public boolean isAllowNull() {
		return allowNull;
	}

	/** {@code null} means the default, {@code true}. */
	public void setAllowNull(Boolean allowNull) {
		this.allowNull = allowNull == null || allowNull;
	}

	public boolean isXmlAttribute() {
		return xmlAttribute;
	}

	public void setXmlAttribute(boolean xmlAttribute) {
		this.xmlAttribute = xmlAttribute;
	}

	/** The name used for this object in JSON/XML documents, {@code null} for its name. */
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** Whether the object is written to JSON/XML even when its value is {@code null}. */
	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	/** The XML namespace of this object. */
	public String getNamespaceUri() {
		return namespaceUri;
	}

	public void setNamespaceUri(String namespaceUri) {
		this.namespaceUri = namespaceUri;
	}

	/** The least number of items of an array, {@code null} for no limit. */
	public Integer getMinArraySize() {
		return minArraySize;
	}

	public void setMinArraySize(Integer minArraySize) {
		this.minArraySize = minArraySize;
	}

	/** The greatest number of items of an array, {@code null} for no limit. */
	public Integer getMaxArraySize() {
		return maxArraySize;
	}

	public void setMaxArraySize(Integer maxArraySize) {
		this.maxArraySize = maxArraySize;
	}

	/** A Gloovy expression validating the value. */
	public String getValidateExpression() {
		return validateExpression;
	}

	public void setValidateExpression(String validateExpression) {
		this.validateExpression = validateExpression;
	}

	/** A Gloovy expression giving the value written out. */
	public String getOutputExpression() {
		return outputExpression;
	}

	public void setOutputExpression(String outputExpression) {
		this.outputExpression = outputExpression;
	}

	/** Converts one value (an item of an array) to this type; text is parsed. */
	public T convertItem(Object value) {
		return value == null ? null : convert(value);
	}

	/** The default value as it was set. */
	public Object getRawDefaultValue() {
		return defaultValue;
	}

	/** The default value converted to this type (a list for arrays); the raw value if it does not convert. */
	public Object getDefaultValue() {
		if (defaultValue == null) {
			return null;
		}
		try {
			return defaultValue instanceof String ? parseVal((String) defaultValue) : coerce(defaultValue);
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	/** The value: a {@code T}, a {@code List<T>} for arrays, or {@code null}. */
	public Object getValue() {
		return value;
	}

	/** Sets the value, converting it to this type (text is parsed as by {@link #parseVal(String)}). */
	public void setValue(Object value) {
		this.value = value == null ? null : coerce(value);
	}

	/**
	 * Parses text to a value of this type; for arrays a JSON array ({@code [1, 2]}) or comma separated values give a
	 * list. Blank text gives {@code null} for all but strings.
	 *
	 * @throws IllegalArgumentException if the text is not a valid value
	 */
	public Object parseVal(String text) {
		if (text == null) {
			return null;
		}
		if (!array) {
			return convert(text);
		}
		String trimmed = text.trim();
		List<Object> items = new ArrayList<>();
		if (trimmed.startsWith("[")) {
			JsonNode node;
			try {
				node = GloopFormats.JSON.readTree(trimmed);
			} catch (Exception e) {
				throw new IllegalArgumentException("Not a valid array: " + text, e);
			}
			node.forEach(item -> items.add(item.isNull() ? null : convert(GloopFormats.JSON.convertValue(item, Object.class))));
		} else if (!trimmed.isEmpty()) {
			for (String item : trimmed.split(",")) {
				items.add(convert(item.trim()));
			}
		}
		return items;
	}

	/** Converts a value (an item, a collection or text) to this object's value form. */
	Object coerce(Object value) {
		if (!array) {
			return value instanceof String ? parseVal((String) value) : convert(value);
		}
		if (value instanceof String) {
			return parseVal((String) value);
		}
		List<Object> items = new ArrayList<>();
		if (value instanceof Collection) {
			((Collection<?>) value).forEach(item -> items.add(item == null ? null : convert(item)));
		} else if (value.getClass().isArray() && !(value instanceof byte[] && typeClass == byte[].class)) {
			for (int i = 0; i < Array.getLength(value); i++) {
				Object item = Array.get(value, i);
				items.add(item == null ? null : convert(item));
			}
		} else {
			items.add(convert(value));
		}
		return items;
	}

	public GloopModel getParent() {
		return parent;
	}

	/** The dotted names from the root model down to this object, e.g. {@code "input.person.name"}. */
	public String getPathName() {
		return parent == null ? name : parent.getPathName() + "." + name;
	}

	/** A deep copy, without parent (a model's loaded reference model is not copied, see GloopModel#cloneWithReference()). */
	@Override
	@SuppressWarnings("unchecked")
	public GloopObject<T> clone() {
		return (GloopObject<T>) GloopMarshaller.fromNode(GloopMarshaller.toNode(this), null);
	}

	/** This object in the persistence JSON (see {@link GloopMarshaller}). */
	public String marshall() {
		return GloopFormats.write(GloopFormats.JSON, GloopMarshaller.toNode(this), false);
	}

	/** The value (or default value) of this object as JSON. */
	public String asJson(boolean includeNulls, boolean compact) {
		return GloopFormats.write(GloopFormats.JSON, GloopFormats.plain(this, includeNulls), compact);
	}

	/** This object as a Gloop-doc string, the text of a {@code @GloopObjectParameter} annotation. */
	public String getGloopDocString() {
		StringBuilder doc = new StringBuilder();
		GloopFormats.writeGloopDoc(this, doc, "");
		return doc.toString();
	}

	/** This object and, for models, its properties as an indented tree of {@code name: type} lines. */
	public String treeString() {
		StringBuilder tree = new StringBuilder();
		GloopFormats.writeTree(this, tree, "");
		return tree.toString();
	}

	@Override
	public String toString() {
		return name + ": " + type + (array ? "[]" : "");
	}
}
