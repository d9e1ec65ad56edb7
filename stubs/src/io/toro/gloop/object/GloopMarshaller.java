// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
// GloopMarshaller is not a class of the vendor library: it is this stand-in's own helper for the persistence JSON,
// used by GloopObject#marshall(), GloopModel#unmarshall(..) and the service stand-ins that embed models.
package io.toro.gloop.object;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.property.GloopChar;
import io.toro.gloop.object.property.GloopChoicesObject;
import io.toro.gloop.object.property.GloopDate;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopNumber;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;
import io.toro.gloop.object.property.GloopString;
import io.toro.gloop.resolver.GloopResolver;

/**
 * Converts Gloop objects to and from the persistence JSON. One object is one JSON object:
 *
 * <pre>
 * { "name": "person", "type": "model",             type: a GloopObjectRegistry type name
 *   "array": true, "allowNull": false,              only when not the default (false / true)
 *   "comments": "...", "defaultValue": "raw default as set", "xmlAttribute": true,
 *   "alias": "..", "required": true, "namespaceUri": "..",
 *   "minArraySize": .., "maxArraySize": .., "validateExpression": "..", "outputExpression": "..",
 *   "dateFormats": [..], "xmlType": "date",         date (xmlType only when not dateTime)
 *   "choices": [..], "allowOtherValues": true,      choices objects (string, character, numbers)
 *   "min": .., "max": .., "minLength": .., "maxLength": ..,
 *   "objectClassName": "java.io.File",              object
 *   "reference": "models.Person", "allowExtraProperties": true,
 *   "properties": [ {..}, .. ],                     model: its own properties in order
 *   "value": ..                                     the value if set (dates ISO-8601, byte[] Base64;
 *                                                   array models: list of objects) }
 * </pre>
 *
 * A JSON object without "type" is a model, so {@code {}} reads as an empty model.
 */
public final class GloopMarshaller {

	private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final ThreadLocal<Set<String>> RESOLVING = ThreadLocal.withInitial(HashSet::new);

	private GloopMarshaller() {
	}

	public static ObjectNode toNode(GloopObject<?> o) {
		ObjectNode node = NODES.objectNode();
		node.put("name", o.getName());
		node.put("type", o.getType());
		if (o.isArray()) {
			node.put("array", true);
		}
		if (!o.isAllowNull()) {
			node.put("allowNull", false);
		}
		if (o.getComments() != null) {
			node.put("comments", o.getComments());
		}
		if (o.getRawDefaultValue() != null) {
			node.set("defaultValue", valueNode(o.getRawDefaultValue()));
		}
		if (o.isXmlAttribute()) {
			node.put("xmlAttribute", true);
		}
		putIfSet(node, "alias", o.getAlias());
		if (o.isRequired()) {
			node.put("required", true);
		}
		putIfSet(node, "namespaceUri", o.getNamespaceUri());
		putIfSet(node, "minArraySize", o.getMinArraySize());
		putIfSet(node, "maxArraySize", o.getMaxArraySize());
		putIfSet(node, "validateExpression", o.getValidateExpression());
		putIfSet(node, "outputExpression", o.getOutputExpression());
		if (o instanceof GloopDate date) {
			if (!date.getDateFormats().isEmpty()) {
				node.set("dateFormats", valueNode(date.getDateFormats()));
			}
			if (!"dateTime".equals(date.getXmlType())) {
				node.put("xmlType", date.getXmlType());
			}
		}
		if (o instanceof GloopChoicesObject<?> choices) {
			if (!choices.getChoices().isEmpty()) {
				node.set("choices", valueNode(choices.getChoices()));
			}
			if (choices.isAllowOtherValues()) {
				node.put("allowOtherValues", true);
			}
		}
		if (o instanceof GloopNumber<?> number) {
			putIfSet(node, "min", number.getMin());
			putIfSet(node, "max", number.getMax());
		} else if (o instanceof GloopChar character) {
			putIfSet(node, "min", character.getMin());
			putIfSet(node, "max", character.getMax());
		} else if (o instanceof GloopString string) {
			putIfSet(node, "minLength", string.getMinLength());
			putIfSet(node, "maxLength", string.getMaxLength());
		} else if (o instanceof GloopObjectObject object && !Object.class.getName().equals(object.getObjectClassName())) {
			node.put("objectClassName", object.getObjectClassName());
		}
		if (o instanceof GloopModel model) {
			if (model.getReference() != null) {
				node.put("reference", model.getReference());
			}
			if (model.getAllowExtraProperties()) {
				node.put("allowExtraProperties", true);
			}
			ArrayNode properties = node.putArray("properties");
			for (GloopObject<?> property : model.<GloopObject<?>>getGloopProperties(false)) {
				properties.add(toNode(property));
			}
		}
		if (o.getValue() != null && (o.isArray() || !(o instanceof GloopModel))) {
			node.set("value", valueNode(o.getValue()));
		}
		return node;
	}

	/**
	 * Reads an object written by {@link #toNode(GloopObject)}. With a resolver, referenced models are loaded (a
	 * reference already being loaded further up the same call chain is left unloaded, so cycles end).
	 *
	 * @throws IllegalArgumentException for an unknown type or a value that does not fit the type
	 */
	public static GloopObject<?> fromNode(JsonNode n, GloopResolver resolver) {
		GloopObject<?> object = build(n);
		if (resolver != null) {
			resolveReferences(object, resolver);
		}
		return object;
	}

	private static GloopObject<?> build(JsonNode n) {
		GloopObject<?> o = GloopObjectRegistry.getRegisteredObjectByType(n.path("type").asText("model"),
				n.path("name").textValue());
		o.setArray(n.path("array").asBoolean(false));
		o.setAllowNull(n.path("allowNull").asBoolean(true));
		o.setComments(n.path("comments").textValue());
		if (n.hasNonNull("defaultValue")) {
			o.setDefaultValue(MAPPER.convertValue(n.get("defaultValue"), Object.class));
		}
		o.setXmlAttribute(n.path("xmlAttribute").asBoolean(false));
		o.setAlias(n.path("alias").textValue());
		o.setRequired(n.path("required").asBoolean(false));
		o.setNamespaceUri(n.path("namespaceUri").textValue());
		o.setMinArraySize(n.hasNonNull("minArraySize") ? n.get("minArraySize").asInt() : null);
		o.setMaxArraySize(n.hasNonNull("maxArraySize") ? n.get("maxArraySize").asInt() : null);
		o.setValidateExpression(n.path("validateExpression").textValue());
		o.setOutputExpression(n.path("outputExpression").textValue());
		if (o instanceof GloopDate date) {
			n.path("dateFormats").forEach(format -> date.getDateFormats().add(format.asText()));
			date.setXmlType(n.path("xmlType").textValue());
		}
		if (o instanceof GloopChoicesObject<?> choices) {
			if (n.has("choices")) {
				choices.setChoices(MAPPER.convertValue(n.get("choices"), List.class));
			}
			choices.setAllowOtherValues(n.path("allowOtherValues").asBoolean(false));
		}
		if (o instanceof GloopNumber<?> number) {
			number.setMin(number(n.get("min")));
			number.setMax(number(n.get("max")));
		} else if (o instanceof GloopChar character) {
			character.setMin(character(n.get("min")));
			character.setMax(character(n.get("max")));
		} else if (o instanceof GloopString string) {
			string.setMinLength(n.hasNonNull("minLength") ? n.get("minLength").asInt() : null);
			string.setMaxLength(n.hasNonNull("maxLength") ? n.get("maxLength").asInt() : null);
		} else if (o instanceof GloopObjectObject object) {
			object.setObjectClassName(n.path("objectClassName").textValue());
		}
		if (o instanceof GloopModel model) {
			model.setReference(n.path("reference").textValue());
			model.setAllowExtraProperties(n.path("allowExtraProperties").asBoolean(false));
			n.path("properties").forEach(property -> model.addChild(build(property)));
		}
		if (n.hasNonNull("value")) {
			o.setValue(MAPPER.convertValue(n.get("value"), Object.class));
		}
		return o;
	}

	private static void resolveReferences(GloopObject<?> object, GloopResolver resolver) {
		if (!(object instanceof GloopModel model)) {
			return;
		}
		String reference = model.getReference();
		if (reference != null && !model.isReferenceModelLoaded() && RESOLVING.get().add(reference)) {
			try {
				model.resolveModel(resolver);
			} finally {
				RESOLVING.get().remove(reference);
			}
		}
		for (GloopObject<?> property : model.<GloopObject<?>>getGloopProperties(false)) {
			resolveReferences(property, resolver);
		}
	}

	/**
	 * Reads a Gloop-doc string as written by GloopObject#getGloopDocString():
	 * {@code name: type[] (option=json, ..) { property .. }}, where {@code []} marks an array, the options are the
	 * fields of the persistence JSON above (a bare option means {@code true}) and the block holds a model's properties.
	 */
	public static GloopObject<?> fromGloopDoc(String doc) throws GloopException {
		DocReader reader = new DocReader(doc == null ? "" : doc);
		try {
			ObjectNode node = reader.object();
			if (reader.more()) {
				throw reader.error("unexpected text");
			}
			return build(node);
		} catch (IllegalArgumentException e) {
			throw new GloopException("Invalid Gloop doc: " + e.getMessage(), e);
		}
	}

	private static final class DocReader {

		private final String text;
		private int pos;

		DocReader(String text) {
			this.text = text;
		}

		ObjectNode object() {
			ObjectNode node = NODES.objectNode();
			node.put("name", word());
			expect(':');
			String type = word();
			if (type.endsWith("[]") && !"byte[]".equals(type)) {
				type = type.substring(0, type.length() - 2);
				node.put("array", true);
			}
			node.put("type", type);
			if (accept('(')) {
				do {
					String option = word();
					node.set(option, accept('=') ? literal() : BooleanNode.TRUE);
				} while (accept(','));
				expect(')');
			}
			if (accept('{')) {
				ArrayNode properties = node.putArray("properties");
				while (!accept('}')) {
					properties.add(object());
				}
			}
			return node;
		}

		boolean more() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
			return pos < text.length();
		}

		private boolean accept(char c) {
			if (more() && text.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (!accept(c)) {
				throw error("'" + c + "' expected");
			}
		}

		private String word() {
			more();
			int start = pos;
			while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) && ":(){},=\"".indexOf(text.charAt(pos)) < 0) {
				pos++;
			}
			if (start == pos) {
				throw error("name expected");
			}
			return text.substring(start, pos);
		}

		private JsonNode literal() {
			more();
			int start = pos;
			int depth = 0;
			for (boolean string = false; pos < text.length(); pos++) {
				char c = text.charAt(pos);
				if (string) {
					pos += c == '\\' ? 1 : 0;
					string = c != '"';
				} else if (c == '"') {
					string = true;
				} else if (c == '[' || c == '{') {
					depth++;
				} else if (depth == 0 && (c == ',' || c == ')' || c == ']' || c == '}' || Character.isWhitespace(c))) {
					break;
				} else if (c == ']' || c == '}') {
					depth--;
				}
			}
			try {
				return MAPPER.readTree(text.substring(start, pos));
			} catch (IOException e) {
				throw error("invalid value " + text.substring(start, pos));
			}
		}

		IllegalArgumentException error(String message) {
			return new IllegalArgumentException(message + " at " + pos);
		}
	}

	private static JsonNode valueNode(Object value) {
		if (value instanceof GloopModel model) {
			ObjectNode node = NODES.objectNode();
			for (GloopObject<?> property : model.<GloopObject<?>>getGloopProperties(true)) {
				node.set(property.getName(), valueNode(property.getValue()));
			}
			return node;
		}
		if (value instanceof Iterable<?> items) {
			ArrayNode node = NODES.arrayNode();
			items.forEach(item -> node.add(valueNode(item)));
			return node;
		}
		if (value instanceof Date date) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return NODES.textNode(format.format(date));
		}
		if (value == null) {
			return NODES.nullNode();
		}
		if (value instanceof Number || value instanceof Boolean || value instanceof String
				|| value instanceof byte[]) {
			return MAPPER.valueToTree(value);
		}
		return NODES.textNode(String.valueOf(value));
	}

	private static void putIfSet(ObjectNode node, String name, Object value) {
		if (value != null) {
			node.set(name, valueNode(value));
		}
	}

	private static Number number(JsonNode node) {
		return node == null || node.isNull() ? null : node.isNumber() ? node.numberValue() : new BigDecimal(node.asText());
	}

	private static Character character(JsonNode node) {
		return node == null || node.isNull() || node.asText().isEmpty() ? null : node.asText().charAt(0);
	}
}
