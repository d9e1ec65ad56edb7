// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.property;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;
import com.fasterxml.jackson.dataformat.xml.util.DefaultXmlPrettyPrinter;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.GloopMarshaller;
import io.toro.gloop.object.GloopObjectRegistry;

/** JSON, YAML, XML, Gloop-doc and tree text of Gloop objects (Jackson does the format work). */
final class GloopFormats {

	static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
	static final ObjectMapper JSON = new ObjectMapper().setDateFormat(utcFormat())
			.enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
	static final YAMLMapper YAML = new YAMLMapper();
	private static final XmlMapper XML = new XmlMapper(new WstxInputFactory(), new WstxOutputFactory());

	private GloopFormats() {
	}

	private static SimpleDateFormat utcFormat() {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	static String formatDate(Date date) {
		return utcFormat().format(date);
	}

	static String write(ObjectMapper mapper, Object value, boolean compact) {
		try {
			return compact ? mapper.writeValueAsString(value) : mapper.writer(SerializationFeature.INDENT_OUTPUT).writeValueAsString(value);
		} catch (Exception e) {
			throw new IllegalStateException("Failed to write Gloop object", e);
		}
	}

	static JsonNode read(ObjectMapper mapper, String text) throws GloopException {
		try {
			JsonNode node = mapper.readTree(text == null ? "" : text);
			return node == null || node.isMissingNode() ? null : node;
		} catch (Exception e) {
			throw new GloopException("Invalid document: " + e.getMessage(), e);
		}
	}

	static String yaml(Object value, boolean documentStartMarker) {
		YAMLMapper mapper = YAML.copy();
		mapper.configure(YAMLGenerator.Feature.WRITE_DOC_START_MARKER, documentStartMarker);
		mapper.configure(YAMLGenerator.Feature.MINIMIZE_QUOTES, true);
		mapper.setDateFormat(utcFormat());
		return write(mapper, value, true);
	}

	// ---- values

	/** The effective value (the value, else the default value) as maps, lists and plain values. */
	static Object plain(GloopObject<?> o, boolean includeNulls) {
		if (o instanceof GloopModel model) {
			if (model.isArray()) {
				List<Object> items = null;
				if (model.getValue() != null) {
					items = new ArrayList<>();
					for (Object item : (List<?>) model.getValue()) {
						items.add(item == null ? null : plain((GloopModel) item, includeNulls));
					}
				}
				return items;
			}
			Map<String, Object> map = new LinkedHashMap<>();
			for (GloopObject<?> property : model.<GloopObject<?>>getGloopProperties(true)) {
				Object value = plain(property, includeNulls);
				if (value != null || includeNulls) {
					map.put(property.getName(), value);
				}
			}
			return map;
		}
		Object value = o.getValue() != null ? o.getValue() : o.getDefaultValue();
		if (value instanceof List) {
			List<Object> items = new ArrayList<>();
			((List<?>) value).forEach(item -> items.add(scalar(item)));
			return items;
		}
		return scalar(value);
	}

	private static Object scalar(Object value) {
		if (value == null || value instanceof Number || value instanceof Boolean || value instanceof String
				|| value instanceof byte[]) {
			return value;
		}
		return value instanceof Date ? formatDate((Date) value) : String.valueOf(value);
	}

	private static String text(Object value) {
		Object scalar = scalar(value);
		return scalar instanceof byte[] ? java.util.Base64.getEncoder().encodeToString((byte[]) scalar) : String.valueOf(scalar);
	}

	// ---- XML

	static String xml(GloopModel model, boolean compact, Map<String, String> namespaces, boolean includeRoot,
			boolean includeNulls) {
		StringBuilder xml = new StringBuilder();
		if (includeRoot) {
			writeXmlDocument(xml, model, model, compact, namespaces, includeNulls);
		} else {
			for (GloopObject<?> property : model.<GloopObject<?>>getGloopProperties(true)) {
				Object value = property instanceof GloopModel ? property.getValue() : plain(property, includeNulls);
				if (value == null && !includeNulls) {
					continue;
				}
				for (Object item : property.isArray() && value != null ? (List<?>) value : Collections.singletonList(value)) {
					writeXmlDocument(xml, property, item, compact, namespaces, includeNulls);
				}
			}
		}
		return xml.toString();
	}

	private static void writeXmlDocument(StringBuilder xml, GloopObject<?> o, Object value, boolean compact,
			Map<String, String> namespaces, boolean includeNulls) {
		StringWriter out = new StringWriter();
		try (ToXmlGenerator generator = XML.getFactory().createGenerator(out)) {
			if (!compact) {
				generator.setPrettyPrinter(new DefaultXmlPrettyPrinter());
			}
			generator.initGenerator();
			generator.setNextName(new QName(o.getName() == null ? o.getType() : o.getName()));
			if (value instanceof GloopModel) {
				writeXmlModel(generator, (GloopModel) value, namespaces, includeNulls);
			} else {
				writeXmlValue(generator, value, includeNulls);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Failed to write XML", e);
		}
		if (xml.length() > 0 && !compact) {
			xml.append('\n');
		}
		xml.append(out.toString().strip());
	}

	private static void writeXmlModel(ToXmlGenerator generator, GloopModel model, Map<String, String> namespaces,
			boolean includeNulls) throws Exception {
		generator.writeStartObject();
		if (namespaces != null) {
			for (Map.Entry<String, String> namespace : namespaces.entrySet()) {
				generator.getStaxWriter().writeNamespace(namespace.getKey(), namespace.getValue());
			}
		}
		List<GloopObject<?>> properties = model.getGloopProperties(true);
		for (GloopObject<?> property : properties) {
			Object value = property instanceof XmlAttributable && property.isXmlAttribute() && !property.isArray()
					? plain(property, false) : null;
			if (value != null) {
				generator.setNextIsAttribute(true);
				generator.writeFieldName(property.getName());
				generator.writeString(text(value));
				generator.setNextIsAttribute(false);
			}
		}
		for (GloopObject<?> property : properties) {
			if (property instanceof XmlAttributable && property.isXmlAttribute() && !property.isArray()) {
				continue;
			}
			Object value = property instanceof GloopModel ? property.getValue() : plain(property, includeNulls);
			if (value == null && !includeNulls) {
				continue;
			}
			generator.writeFieldName(property.getName());
			if (property.isArray() && value != null) {
				generator.writeStartArray();
				for (Object item : (List<?>) value) {
					if (item instanceof GloopModel) {
						writeXmlModel(generator, (GloopModel) item, null, includeNulls);
					} else {
						writeXmlValue(generator, item, includeNulls);
					}
				}
				generator.writeEndArray();
			} else if (value instanceof GloopModel) {
				writeXmlModel(generator, (GloopModel) value, null, includeNulls);
			} else {
				writeXmlValue(generator, value, includeNulls);
			}
		}
		generator.writeEndObject();
	}

	private static void writeXmlValue(ToXmlGenerator generator, Object value, boolean includeNulls) throws Exception {
		if (value == null) {
			generator.writeNull();
		} else {
			generator.writeString(text(value));
		}
	}

	/** A model (named "model") holding the root element of the document. */
	static GloopModel fromXml(String xml) throws GloopException {
		try {
			XMLInputFactory factory = XMLInputFactory.newDefaultFactory();
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader reader = factory.createXMLStreamReader(new StringReader(xml));
			GloopModel model = new GloopModel("model");
			while (reader.hasNext()) {
				if (reader.next() == XMLStreamConstants.START_ELEMENT) {
					model.addChild(readElement(reader));
				}
			}
			return model;
		} catch (XMLStreamException | IllegalArgumentException e) {
			throw new GloopException("Invalid XML: " + e.getMessage(), e);
		}
	}

	private static GloopObject<?> readElement(XMLStreamReader reader) throws XMLStreamException {
		String name = reader.getLocalName();
		GloopModel model = new GloopModel(name);
		for (int i = 0; i < reader.getAttributeCount(); i++) {
			GloopObject<?> attribute = inferText(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
			attribute.setXmlAttribute(true);
			model.addChild(attribute);
		}
		Map<String, List<GloopObject<?>>> elements = new LinkedHashMap<>();
		StringBuilder text = new StringBuilder();
		for (int event = reader.next(); event != XMLStreamConstants.END_ELEMENT; event = reader.next()) {
			if (event == XMLStreamConstants.START_ELEMENT) {
				GloopObject<?> element = readElement(reader);
				elements.computeIfAbsent(element.getName(), key -> new ArrayList<>()).add(element);
			} else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
				text.append(reader.getText());
			}
		}
		if (elements.isEmpty() && model.getGloopProperties().isEmpty()) {
			return inferText(name, text.toString().trim());
		}
		elements.forEach((element, items) -> model.addChild(items.size() == 1 ? items.get(0) : toArray(element, items)));
		return model;
	}

	private static GloopObject<?> inferText(String name, String text) {
		String type = "string";
		if ("true".equals(text) || "false".equals(text)) {
			type = "boolean";
		} else if (text.matches("-?(0|[1-9]\\d*)")) {
			BigInteger number = new BigInteger(text);
			type = number.bitLength() < 32 ? "integer" : number.bitLength() < 64 ? "long" : "bigInteger";
		} else if (text.matches("-?(0|[1-9]\\d*)\\.\\d+([eE][-+]?\\d+)?")) {
			type = "double";
		}
		GloopObject<?> object = GloopObjectRegistry.getRegisteredObjectByType(type, name);
		object.setValue(text.isEmpty() ? null : text);
		return object;
	}

	// ---- inference from JSON / YAML trees

	static GloopObject<?> infer(JsonNode node) {
		return node == null ? new GloopModel("model") : infer("model", node);
	}

	private static GloopObject<?> infer(String name, JsonNode node) {
		if (node.isObject()) {
			GloopModel model = new GloopModel(name);
			node.fields().forEachRemaining(field -> model.addChild(infer(field.getKey(), field.getValue())));
			return model;
		}
		if (node.isArray()) {
			List<GloopObject<?>> items = new ArrayList<>();
			node.forEach(item -> items.add(infer(name, item)));
			return toArray(name, items);
		}
		String type = node.isTextual() ? "string" : node.isBoolean() ? "boolean" : node.isBinary() ? "byte[]"
				: node.isInt() || node.isShort() ? "integer" : node.isLong() ? "long" : node.isBigInteger() ? "bigInteger"
				: node.isBigDecimal() ? "bigDecimal" : node.isNumber() ? "double" : "object";
		GloopObject<?> object = GloopObjectRegistry.getRegisteredObjectByType(type, name);
		object.setValue(JSON.convertValue(node, Object.class));
		return object;
	}

	/** An array object for several inferred items: models are merged, numbers widened, other mixes become objects. */
	private static GloopObject<?> toArray(String name, List<GloopObject<?>> items) {
		GloopObject<?> shape = null;
		List<Object> values = new ArrayList<>();
		boolean nested = false;
		for (GloopObject<?> item : items) {
			nested |= item.isArray();
			boolean empty = item.getValue() == null;
			values.add(item instanceof GloopModel ? plain(item, true) : item.getValue());
			if (empty && !(item instanceof GloopModel)) {
				continue;
			}
			if (shape == null) {
				shape = item.clone();
				shape.setValue(null);
			} else if (shape instanceof GloopModel && item instanceof GloopModel) {
				merge((GloopModel) shape, (GloopModel) item);
			} else if (!shape.getType().equals(item.getType())) {
				shape = widen(shape, item, name);
			}
		}
		if (shape == null || nested) {
			shape = new GloopObjectObject(name);
		}
		shape.setArray(true);
		shape.setValue(values);
		return shape;
	}

	private static GloopObject<?> widen(GloopObject<?> a, GloopObject<?> b, String name) {
		if (!(a instanceof GloopNumber && b instanceof GloopNumber)) {
			return new GloopObjectObject(name);
		}
		String[] order = { "integer", "long", "bigInteger", "double", "bigDecimal" };
		int rank = Math.max(List.of(order).indexOf(a.getType()), List.of(order).indexOf(b.getType()));
		boolean decimal = rank >= 3 || a instanceof GloopDouble || b instanceof GloopDouble;
		String type = rank == 4 ? "bigDecimal" : decimal ? "double" : order[Math.max(rank, 0)];
		return GloopObjectRegistry.getRegisteredObjectByType(type, name);
	}

	private static void merge(GloopModel into, GloopModel from) {
		for (GloopObject<?> property : from.<GloopObject<?>>getGloopProperties(false)) {
			GloopObject<?> existing = into.find(property.getName());
			if (existing == null) {
				GloopObject<?> copy = property.clone();
				copy.setValue(null);
				into.addChild(copy);
			} else if (existing instanceof GloopModel && property instanceof GloopModel) {
				merge((GloopModel) existing, (GloopModel) property);
			}
		}
	}

	// ---- Gloop doc and tree

	/**
	 * Writes {@code name: type[] (option=json, ..) { properties }}: the type gets {@code []} for arrays; the options are
	 * the persistence JSON fields (see GloopMarshaller) other than name, type, array, properties and value; a model
	 * always has a (possibly empty) block of its own properties, one per line.
	 */
	static void writeGloopDoc(GloopObject<?> o, StringBuilder doc, String indent) {
		doc.append(indent).append(o.getName()).append(": ").append(o.getType()).append(o.isArray() ? "[]" : "");
		StringBuilder options = new StringBuilder();
		for (Iterator<Map.Entry<String, JsonNode>> fields = GloopMarshaller.toNode(o).fields(); fields.hasNext();) {
			Map.Entry<String, JsonNode> field = fields.next();
			if (!List.of("name", "type", "array", "properties", "value").contains(field.getKey())) {
				options.append(options.length() == 0 ? "" : ", ").append(field.getKey()).append('=')
						.append(write(JSON, field.getValue(), true));
			}
		}
		if (options.length() > 0) {
			doc.append(" (").append(options).append(')');
		}
		if (o instanceof GloopModel model) {
			List<GloopObject<?>> properties = model.getGloopProperties(false);
			doc.append(properties.isEmpty() ? " {}" : " {\n");
			for (GloopObject<?> property : properties) {
				writeGloopDoc(property, doc, indent + "  ");
				doc.append('\n');
			}
			doc.append(properties.isEmpty() ? "" : indent + "}");
		}
	}

	static void writeTree(GloopObject<?> o, StringBuilder tree, String indent) {
		tree.append(indent).append(o);
		if (o instanceof GloopModel model) {
			for (GloopObject<?> property : model.<GloopObject<?>>getGloopProperties(true)) {
				tree.append('\n');
				writeTree(property, tree, indent + "  ");
			}
		}
	}
}
