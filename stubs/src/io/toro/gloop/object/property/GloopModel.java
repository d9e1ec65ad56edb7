// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.property;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import io.toro.gloop.Gloop;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.GloopMarshaller;
import io.toro.gloop.object.GloopParent;
import io.toro.gloop.resolver.GloopResolver;

/**
 * A Gloop model: a named object holding ordered Gloop properties. A model may reference another model by namespace
 * ({@link #getReference()}); once that model is loaded ({@link #resolveModel(GloopResolver)},
 * {@link #setReferenceModel(GloopModel)}) copies of its properties come before the model's own properties. The value
 * of a model is the model itself (its properties hold the values); for an array it is a list of models shaped like it.
 */
@SuppressWarnings("rawtypes")
public class GloopModel extends GloopObject<GloopModel> implements GloopParent<GloopObject> {

	private final LinkedList<GloopObject<?>> properties = new LinkedList<>();
	private final LinkedList<GloopObject<?>> referenceProperties = new LinkedList<>();
	private boolean allowExtraProperties;
	private String reference;
	private GloopModel referenceModel;

	public GloopModel() {
		this(null);
	}

	public GloopModel(String name) {
		super(name, "model", GloopModel.class);
	}

	// ---- properties

	/** Appends a property; this model becomes its parent. */
	public void addChild(GloopObject<?> child) {
		child.parent = this;
		properties.add(child);
	}

	/** Inserts a property at the index of the model's own properties (appends for an index out of range). */
	public void addChild(int index, GloopObject<?> child) {
		child.parent = this;
		if (index < 0 || index > properties.size()) {
			properties.add(child);
		} else {
			properties.add(index, child);
		}
	}

	/** Removes one of the model's own properties; it no longer has a parent. */
	public boolean removeChild(GloopObject<?> child) {
		for (int i = 0; i < properties.size(); i++) {
			if (properties.get(i) == child) {
				properties.remove(i);
				if (child.parent == this) {
					child.parent = null;
				}
				return true;
			}
		}
		return false;
	}

	/** The copies of the loaded reference model's properties (empty if none is loaded). */
	public List<GloopObject<?>> getReferenceProperties() {
		return Collections.unmodifiableList(referenceProperties);
	}

	public void addChildren(Collection<? extends GloopObject> children) {
		new ArrayList<>(children).forEach(child -> addChild((GloopObject<?>) child));
	}

	/** The properties: those of the loaded reference model, then the model's own (live list if there are none of the first). */
	@Override
	public List<GloopObject> children() {
		return getGloopProperties(true);
	}

	/** Same as {@code getGloopProperties(true)}. (The element type follows the caller: raw GloopObject or GloopObject<?>.) */
	public <P extends GloopObject> LinkedList<P> getGloopProperties() {
		return getGloopProperties(true);
	}

	/**
	 * The properties; with {@code includeReferenceProperties} those of the loaded reference model come first (in a new
	 * list), otherwise only the model's own properties (the live list).
	 */
	@SuppressWarnings("unchecked")
	public <P extends GloopObject> LinkedList<P> getGloopProperties(boolean includeReferenceProperties) {
		if (!includeReferenceProperties || referenceProperties.isEmpty()) {
			return (LinkedList<P>) (LinkedList) properties;
		}
		LinkedList<P> all = new LinkedList<>((LinkedList<P>) (LinkedList) referenceProperties);
		all.addAll((LinkedList<P>) (LinkedList) properties);
		return all;
	}

	public boolean hasProperty(String name) {
		return find(name) != null;
	}

	/** The value of the named property, or the property itself for {@code name + "$Gloop"}; {@code null} if there is none. */
	public Object get(String name) {
		boolean gloopObject = name != null && name.endsWith("$Gloop");
		GloopObject<?> property = find(gloopObject ? name.substring(0, name.length() - 6) : name);
		return property == null ? null : gloopObject ? property : property.getValue();
	}

	GloopObject<?> find(String name) {
		for (GloopObject<?> property : getGloopProperties(true)) {
			if (property.getName() != null && property.getName().equals(name)) {
				return property;
			}
		}
		return null;
	}

	public boolean getAllowExtraProperties() {
		return allowExtraProperties;
	}

	public void setAllowExtraProperties(Boolean allowExtraProperties) {
		this.allowExtraProperties = allowExtraProperties != null && allowExtraProperties;
	}

	// ---- references

	/** The namespace of the referenced model, {@code null} if this is not a reference. */
	public String getReference() {
		return reference;
	}

	/** Sets the referenced namespace; a loaded reference model of another namespace is dropped. */
	public void setReference(String reference) {
		if (reference == null ? this.reference != null : !reference.equals(this.reference)) {
			setReferenceModel(null);
		}
		this.reference = reference == null || reference.isEmpty() ? null : reference;
	}

	public boolean isReference() {
		return reference != null;
	}

	public GloopModel getReferenceModel() {
		return referenceModel;
	}

	/** Sets (or with {@code null} unloads) the referenced model; its properties are copied into this model. */
	public void setReferenceModel(GloopModel referenceModel) {
		this.referenceModel = referenceModel;
		referenceProperties.clear();
		if (referenceModel != null) {
			for (GloopObject<?> property : referenceModel.getGloopProperties(true)) {
				GloopObject<?> copy = property.clone();
				copy.parent = this;
				referenceProperties.add(copy);
			}
		}
	}

	public boolean isReferenceModelLoaded() {
		return referenceModel != null;
	}

	/**
	 * Loads the referenced model through the resolver. If it cannot be resolved the model stays unloaded.
	 *
	 * @return the loaded reference model or {@code null}
	 */
	public GloopModel resolveModel(GloopResolver resolver) {
		if (reference != null && resolver != null) {
			try {
				GloopModel resolved = resolver.resolveModel(reference);
				if (resolved != null) {
					setReferenceModel(resolved);
				}
			} catch (GloopException e) {
				// stays unloaded; isReferenceModelLoaded() tells
			}
		}
		return referenceModel;
	}

	/**
	 * A model of the same name that references {@code namespace}, with this model as its loaded reference model (if
	 * this model is itself a reference, the model it references, resolved through the resolver if needed).
	 */
	public GloopModel asReference(String namespace, GloopResolver resolver) {
		GloopModel target = this;
		if (isReference()) {
			target = referenceModel != null ? referenceModel : resolveModel(resolver);
		}
		GloopModel model = new GloopModel(getName());
		model.setReference(namespace);
		if (target != null) {
			model.setReferenceModel(target);
		}
		return model;
	}

	/** The simple name of a namespace, e.g. {@code "Person"} for {@code "models.Person"}. */
	public static String getNameFromReference(String reference) {
		return reference == null ? null : reference.substring(reference.lastIndexOf('.') + 1);
	}

	// ---- value

	/** Turning an array into a single model keeps the values of its first item; the other way the values are dropped. */
	@Override
	public void setArray(boolean array) {
		if (isArray() == array) {
			return;
		}
		Object items = value;
		if (array) {
			setValue(null);
		}
		value = null;
		super.setArray(array);
		if (!array && items instanceof List && !((List<?>) items).isEmpty() && ((List<?>) items).get(0) != null) {
			assign(((List<?>) items).get(0));
		}
	}

	/** This model, or for arrays the list of item models. */
	@Override
	public Object getValue() {
		return isArray() ? value : this;
	}

	/**
	 * Sets the values of the properties from a map (or another model) by name; unknown names are ignored and
	 * {@code null} clears all values. For arrays the value is a list of such maps or models.
	 */
	@Override
	public void setValue(Object value) {
		if (isArray()) {
			this.value = value == null ? null : coerce(value);
		} else if (value == null) {
			getGloopProperties(true).forEach(property -> ((GloopObject<?>) property).setValue(null));
		} else {
			assign(value);
		}
	}

	@Override
	Object coerce(Object value) {
		value = value instanceof String ? parseJson((String) value) : value;
		return super.coerce(value instanceof Map ? List.of(value) : value);
	}

	/** An item for an array model: a non-array model shaped like this one, holding the given values. */
	@Override
	protected GloopModel convert(Object value) {
		value = value instanceof String ? parseJson((String) value) : value;
		GloopModel item = new GloopModel(getName());
		item.setReference(reference);
		for (GloopObject<?> property : getGloopProperties(true)) {
			GloopObject<?> copy = property.clone();
			copy.setValue(null);
			item.addChild(copy);
		}
		item.assign(value);
		return item;
	}

	private static Object parseJson(String text) {
		try {
			return GloopFormats.JSON.readValue(text, Object.class);
		} catch (IOException e) {
			throw new IllegalArgumentException("Not a valid JSON value: " + text, e);
		}
	}

	private void assign(Object value) {
		if (value instanceof GloopModel) {
			value = GloopFormats.plain((GloopModel) value, true);
		}
		if (!(value instanceof Map)) {
			throw new IllegalArgumentException("Not a valid model value: " + value);
		}
		((Map<?, ?>) value).forEach((name, propertyValue) -> {
			GloopObject<?> property = find(String.valueOf(name));
			if (property != null) {
				property.setValue(propertyValue);
			}
		});
	}

	// ---- copies

	@Override
	public GloopModel clone() {
		return (GloopModel) super.clone();
	}

	/** A deep copy that also keeps the loaded reference models (of this model and of nested models). */
	public GloopModel cloneWithReference() {
		GloopModel copy = clone();
		copyReferenceModels(this, copy);
		return copy;
	}

	private static void copyReferenceModels(GloopModel from, GloopModel to) {
		if (from.referenceModel != null) {
			to.setReferenceModel(from.referenceModel.cloneWithReference());
		}
		for (int i = 0; i < from.properties.size() && i < to.properties.size(); i++) {
			if (from.properties.get(i) instanceof GloopModel && to.properties.get(i) instanceof GloopModel) {
				copyReferenceModels((GloopModel) from.properties.get(i), (GloopModel) to.properties.get(i));
			}
		}
	}

	// ---- conversions

	/**
	 * The values as XML: with {@code includeRoot} inside an element named after this model, otherwise each property
	 * is written as a root element of its own. {@code namespaces} (prefix to URI) are declared on the root element(s).
	 */
	public String asXml(boolean compact, Map<String, String> namespaces, boolean includeRoot, boolean includeNulls) {
		return GloopFormats.xml(this, compact, namespaces, includeRoot, includeNulls);
	}

	/** The values as YAML, starting with the document marker ({@code ---}). */
	public String asYaml(boolean includeNulls) {
		return asYaml(includeNulls, true);
	}

	public String asYaml(boolean includeNulls, boolean documentStartMarker) {
		return GloopFormats.yaml(GloopFormats.plain(this, includeNulls), documentStartMarker);
	}

	/** Infers a Gloop object (a model for a JSON object) with its values from a sample JSON document. */
	public static GloopObject<?> fromJson(String json) throws GloopException {
		return GloopFormats.infer(GloopFormats.read(GloopFormats.JSON, json));
	}

	/** Infers a Gloop object (a model for a YAML mapping) with its values from a sample YAML document. */
	public static GloopObject<?> fromYaml(String yaml) throws GloopException {
		return GloopFormats.infer(GloopFormats.read(GloopFormats.YAML, yaml));
	}

	/** Infers a model holding the root element of a sample XML document (attributes become XML-attribute properties). */
	public static GloopObject<?> fromXml(String xml) throws GloopException {
		return GloopFormats.fromXml(xml);
	}

	// ---- persistence

	/** Reads a model from its persistence JSON, resolving references through {@link Gloop#getResolver()} if set. */
	public static GloopModel unmarshall(String content) throws GloopException {
		return unmarshall(content, Gloop.getResolver());
	}

	/** Reads a model from its persistence JSON, loading referenced models through the resolver (may be {@code null}). */
	public static GloopModel unmarshall(String content, GloopResolver resolver) throws GloopException {
		JsonNode node = GloopFormats.read(GloopFormats.JSON, content);
		GloopObject<?> object;
		try {
			object = GloopMarshaller.fromNode(node == null ? GloopFormats.JSON.createObjectNode() : node, resolver);
		} catch (IllegalArgumentException e) {
			throw new GloopException("Invalid Gloop model: " + e.getMessage(), e);
		}
		if (!(object instanceof GloopModel)) {
			throw new GloopException("Not a Gloop model: " + object.getType());
		}
		return (GloopModel) object;
	}

	public static GloopModel unmarshall(Reader reader) throws GloopException {
		StringBuilder content = new StringBuilder();
		char[] buffer = new char[8192];
		try {
			for (int read; (read = reader.read(buffer)) >= 0;) {
				content.append(buffer, 0, read);
			}
		} catch (IOException e) {
			throw new GloopException("Failed to read Gloop model", e);
		}
		return unmarshall(content.toString());
	}
}
