// Stands in for the Integrate (Martini) server: how it turns a JSON schema into Gloop models for the Coder HTTP API.
package io.toro.coder.stubs.integrate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.gloop.object.GloopObjectRegistry;
import io.toro.gloop.object.property.GloopDate;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Makes the Gloop model of a JSON schema's root object: properties of type string (date, time and date-time formats
 * as dates, byte as byte[]), integer (int32 as integer, else long), number (float, else double), boolean, object (a
 * nested model) and array (an array property of its items); a property without type is an object. Local $refs are
 * followed; what is not understood is skipped and reported.
 */
final class JsonSchemaModels
{
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final JsonNode root;
	private final List<String> warnings;
	private final Deque<String> followedRefs = new ArrayDeque<>();

	private JsonSchemaModels(JsonNode root, List<String> warnings)
	{
		this.root = root;
		this.warnings = warnings;
	}

	/**
	 * @param warnings gets what was skipped
	 * @throws IOException if the schema is not a JSON object
	 */
	static GloopModel generate(String schema, String modelName, List<String> warnings) throws IOException
	{
		JsonNode root = MAPPER.readTree(schema);
		if (root == null || !root.isObject())
		{
			throw new IOException("not a JSON object");
		}
		JsonSchemaModels generator = new JsonSchemaModels(root, warnings);
		generator.followedRefs.push("#");
		GloopObject<?> object = generator.property(modelName, root, modelName);
		if (object instanceof GloopModel model)
		{
			if (model.isArray())
			{
				warnings.add(modelName + ": the schema is an array; the model is that of its items");
				model.setArray(false);
			}
			return model;
		}
		throw new IOException("the schema does not describe an object");
	}

	private GloopObject<?> property(String name, JsonNode schema, String path)
	{
		if (schema.has("$ref"))
		{
			return followRef(name, schema, path);
		}
		for (String combinator : List.of("allOf", "anyOf", "oneOf"))
		{
			if (schema.has(combinator))
			{
				warnings.add(path + ": " + combinator + " is not supported, kept as object");
				return described(GloopObjectRegistry.getRegisteredObjectByType("object", name), schema);
			}
		}
		String type = type(schema, path);
		if ("array".equals(type))
		{
			return array(name, schema, path);
		}
		GloopObject<?> object;
		if ("object".equals(type))
		{
			object = model(name, schema, path);
		}
		else
		{
			String format = schema.path("format").asText("");
			String gloopType = switch (type == null ? "" : type)
			{
				case "string" -> switch (format)
				{
					case "date", "time", "date-time" -> "date";
					case "byte" -> "byte[]";
					default -> "string";
				};
				case "integer" -> "int32".equals(format) ? "integer" : "long";
				case "number" -> "float".equals(format) ? "float" : "double";
				case "boolean" -> "boolean";
				default -> "object";
			};
			object = GloopObjectRegistry.getRegisteredObjectByType(gloopType, name);
			if (object instanceof GloopDate date)
			{
				date.setXmlType("date-time".equals(format) ? "dateTime" : format);
			}
		}
		return described(object, schema);
	}

	private GloopObject<?> followRef(String name, JsonNode schema, String path)
	{
		String ref = schema.path("$ref").asText();
		if (!ref.startsWith("#"))
		{
			warnings.add(path + ": $ref " + ref + " is not in the schema, property skipped");
			return null;
		}
		if (followedRefs.contains(ref))
		{
			warnings.add(path + ": $ref " + ref + " refers to itself, kept as an empty model");
			GloopModel model = new GloopModel(name);
			model.setAllowExtraProperties(true);
			return described(model, schema);
		}
		JsonNode target = root.at(ref.substring(1));
		if (target.isMissingNode() || !target.isObject())
		{
			warnings.add(path + ": $ref " + ref + " not found, property skipped");
			return null;
		}
		followedRefs.push(ref);
		try
		{
			GloopObject<?> object = property(name, target, path);
			return object != null ? described(object, schema) : null;
		}
		finally
		{
			followedRefs.pop();
		}
	}

	/**
	 * @return the type of the schema, the first other than "null" if it names several; null if it names none
	 */
	private String type(JsonNode schema, String path)
	{
		JsonNode type = schema.get("type");
		if (type != null && type.isArray())
		{
			String first = null;
			for (JsonNode item : type)
			{
				if (!"null".equals(item.asText()))
				{
					if (first != null)
					{
						warnings.add(path + ": several types, kept as object");
						return null;
					}
					first = item.asText();
				}
			}
			return first;
		}
		if (type != null && type.isTextual())
		{
			return type.asText();
		}
		return schema.has("properties") ? "object" : schema.has("items") ? "array" : null;
	}

	private GloopModel model(String name, JsonNode schema, String path)
	{
		GloopModel model = new GloopModel(name);
		Set<String> required = new HashSet<>();
		schema.path("required").forEach(item -> required.add(item.asText()));
		schema.path("properties").fields().forEachRemaining(field ->
		{
			GloopObject<?> property = field.getValue().isObject()
				? property(field.getKey(), field.getValue(), path + "." + field.getKey()) : null;
			if (property != null)
			{
				property.setRequired(required.contains(field.getKey()));
				model.addChild(property);
			}
		});
		JsonNode additional = schema.get("additionalProperties");
		model.setAllowExtraProperties(additional != null && (additional.isObject() || additional.asBoolean()));
		return model;
	}

	private GloopObject<?> array(String name, JsonNode schema, String path)
	{
		JsonNode items = schema.get("items");
		GloopObject<?> item = items != null && items.isObject() ? property(name, items, path + "[]")
			: GloopObjectRegistry.getRegisteredObjectByType("object", name);
		if (item == null)
		{
			return null;
		}
		if (item.isArray())
		{
			warnings.add(path + ": arrays of arrays are not supported, items kept as objects");
			item = GloopObjectRegistry.getRegisteredObjectByType("object", name);
		}
		item.setArray(true);
		if (schema.has("minItems"))
		{
			item.setMinArraySize(schema.get("minItems").asInt());
		}
		if (schema.has("maxItems"))
		{
			item.setMaxArraySize(schema.get("maxItems").asInt());
		}
		return described(item, schema);
	}

	private static GloopObject<?> described(GloopObject<?> object, JsonNode schema)
	{
		if (schema.hasNonNull("description"))
		{
			object.setComments(schema.get("description").asText());
		}
		return object;
	}
}
