// Stands in for the Integrate (Martini) server: how it turns an XML schema into Gloop models for the Coder HTTP API.
package io.toro.coder.stubs.integrate;

import io.toro.gloop.object.GloopObjectRegistry;
import io.toro.gloop.object.property.GloopDate;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Makes one Gloop model per top-level xs:element of complex type of an XML schema, named after the element. Content:
 * xs:element of built-in, named or inline simple type (a property of the matching Gloop type; maxOccurs above 1 makes
 * an array, minOccurs 0 an optional one) or of named or inline complex type (a nested model), in xs:sequence, xs:all
 * or xs:choice, element refs, xs:attribute (XML-attribute properties) and xs:complexContent extensions. What is not
 * understood is skipped and reported.
 */
final class XmlSchemaModels
{
	private static final String XSD = XMLConstants.W3C_XML_SCHEMA_NS_URI;

	private final Map<String, Element> elements = new HashMap<>();
	private final Map<String, Element> complexTypes = new HashMap<>();
	private final Map<String, Element> simpleTypes = new HashMap<>();
	private final Deque<String> expanding = new ArrayDeque<>();
	private final List<String> warnings;

	private XmlSchemaModels(List<String> warnings)
	{
		this.warnings = warnings;
	}

	/**
	 * @param warnings gets what was skipped
	 * @throws IOException if the text is not an XML schema
	 */
	static List<GloopModel> generate(String schema, List<String> warnings) throws IOException
	{
		Element root;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(schema))).getDocumentElement();
		}
		catch (ParserConfigurationException | SAXException e)
		{
			throw new IOException(e.getMessage(), e);
		}
		if (!isXsd(root, "schema"))
		{
			throw new IOException("the root element is not xs:schema");
		}
		XmlSchemaModels generator = new XmlSchemaModels(warnings);
		for (Element child : children(root))
		{
			Map<String, Element> named = isXsd(child, "element") ? generator.elements
				: isXsd(child, "complexType") ? generator.complexTypes
				: isXsd(child, "simpleType") ? generator.simpleTypes : null;
			if (named != null)
			{
				named.put(child.getAttribute("name"), child);
			}
		}
		List<GloopModel> models = new ArrayList<>();
		for (Element element : children(root))
		{
			if (isXsd(element, "element"))
			{
				String name = element.getAttribute("name");
				GloopObject<?> object = generator.guarded("element " + name, name, name, () -> generator.element(element, ""));
				if (object instanceof GloopModel model)
				{
					model.setRequired(false);
					models.add(model);
				}
				else if (object != null)
				{
					warnings.add(object.getName() + ": a top-level element of simple type makes no model");
				}
			}
		}
		return models;
	}

	private GloopObject<?> element(Element element, String parentPath)
	{
		GloopObject<?> object;
		if (element.hasAttribute("ref"))
		{
			String ref = localName(element.getAttribute("ref"));
			Element target = elements.get(ref);
			if (target == null)
			{
				warnings.add(parentPath + ref + ": referenced element not found, skipped");
				return null;
			}
			object = guarded("element " + ref, ref, parentPath + ref, () -> element(target, parentPath));
		}
		else
		{
			String name = element.getAttribute("name");
			String path = parentPath + name;
			Element complexType = child(element, "complexType");
			Element simpleType = child(element, "simpleType");
			if (complexType != null)
			{
				object = complexModel(name, complexType, path);
			}
			else if (simpleType != null)
			{
				object = simple(name, simpleType, path);
			}
			else if (element.hasAttribute("type"))
			{
				object = typed(name, element, element.getAttribute("type"), path);
			}
			else
			{
				object = GloopObjectRegistry.getRegisteredObjectByType("object", name);
			}
		}
		if (object == null)
		{
			return null;
		}
		String maxOccurs = element.getAttribute("maxOccurs");
		if ("unbounded".equals(maxOccurs) || (!maxOccurs.isEmpty() && Integer.parseInt(maxOccurs) > 1))
		{
			object.setArray(true);
			if (!"unbounded".equals(maxOccurs))
			{
				object.setMaxArraySize(Integer.parseInt(maxOccurs));
			}
		}
		object.setRequired(!"0".equals(element.getAttribute("minOccurs")));
		return documented(object, element);
	}

	private GloopModel complexModel(String name, Element complexType, String path)
	{
		GloopModel model = new GloopModel(name);
		for (Element child : children(complexType))
		{
			if (isXsd(child, "sequence") || isXsd(child, "all") || isXsd(child, "choice"))
			{
				particles(model, child, path + ".", isXsd(child, "choice"));
			}
			else if (isXsd(child, "attribute"))
			{
				attribute(model, child, path + ".");
			}
			else if (isXsd(child, "complexContent") && child(child, "extension") != null)
			{
				extension(model, child(child, "extension"), path);
			}
			else if (isXsd(child, "anyAttribute"))
			{
				model.setAllowExtraProperties(true);
			}
			else if (!isXsd(child, "annotation"))
			{
				warnings.add(path + ": xs:" + child.getLocalName() + " is not supported, skipped");
			}
		}
		return documented(model, complexType);
	}

	private void extension(GloopModel model, Element extension, String path)
	{
		String base = extension.getAttribute("base");
		if (!XSD.equals(extension.lookupNamespaceURI(prefix(base))))
		{
			Element baseType = complexTypes.get(localName(base));
			if (baseType == null)
			{
				warnings.add(path + ": base type " + base + " not found, its content skipped");
			}
			else
			{
				GloopModel baseModel = (GloopModel) guarded("type " + localName(base), model.getName(), path,
					() -> complexModel(model.getName(), baseType, path));
				moveProperties(baseModel, model);
			}
		}
		moveProperties(complexModel(model.getName(), extension, path), model);
	}

	private static void moveProperties(GloopModel from, GloopModel to)
	{
		List<GloopObject<?>> properties = from.getGloopProperties(false);
		for (GloopObject<?> property : new ArrayList<>(properties))
		{
			from.removeChild(property);
			to.addChild(property);
		}
	}

	private void particles(GloopModel model, Element group, String path, boolean choice)
	{
		for (Element child : children(group))
		{
			if (isXsd(child, "element"))
			{
				GloopObject<?> property = element(child, path);
				if (property != null)
				{
					if (choice)
					{
						property.setRequired(false);
					}
					model.addChild(property);
				}
			}
			else if (isXsd(child, "sequence") || isXsd(child, "choice") || isXsd(child, "all"))
			{
				particles(model, child, path, choice || isXsd(child, "choice"));
			}
			else if (isXsd(child, "any"))
			{
				model.setAllowExtraProperties(true);
			}
			else if (!isXsd(child, "annotation"))
			{
				warnings.add(path.substring(0, path.length() - 1) + ": xs:" + child.getLocalName() + " is not supported, skipped");
			}
		}
	}

	private void attribute(GloopModel model, Element attribute, String path)
	{
		String name = attribute.hasAttribute("ref") ? localName(attribute.getAttribute("ref")) : attribute.getAttribute("name");
		Element simpleType = child(attribute, "simpleType");
		GloopObject<?> property = simpleType != null ? simple(name, simpleType, path + name)
			: attribute.hasAttribute("type") ? typed(name, attribute, attribute.getAttribute("type"), path + name)
			: GloopObjectRegistry.getRegisteredObjectByType("string", name);
		if (property instanceof GloopModel)
		{
			warnings.add(path + name + ": an attribute of complex type, skipped");
			return;
		}
		property.setXmlAttribute(true);
		property.setRequired("required".equals(attribute.getAttribute("use")));
		model.addChild(documented(property, attribute));
	}

	/**
	 * @return the property of a named type: built-in, or declared in the schema
	 */
	private GloopObject<?> typed(String name, Element context, String type, String path)
	{
		String local = localName(type);
		if (XSD.equals(context.lookupNamespaceURI(prefix(type))))
		{
			return builtIn(name, local);
		}
		Element complexType = complexTypes.get(local);
		if (complexType != null)
		{
			return guarded("type " + local, name, path, () -> complexModel(name, complexType, path));
		}
		Element simpleType = simpleTypes.get(local);
		if (simpleType != null)
		{
			return guarded("type " + local, name, path, () -> simple(name, simpleType, path));
		}
		warnings.add(path + ": type " + type + " not found, kept as string");
		return GloopObjectRegistry.getRegisteredObjectByType("string", name);
	}

	private GloopObject<?> simple(String name, Element simpleType, String path)
	{
		Element restriction = child(simpleType, "restriction");
		if (restriction != null && restriction.hasAttribute("base"))
		{
			return typed(name, restriction, restriction.getAttribute("base"), path);
		}
		warnings.add(path + ": simple type without a restriction base, kept as string");
		return GloopObjectRegistry.getRegisteredObjectByType("string", name);
	}

	private static GloopObject<?> builtIn(String name, String type)
	{
		String gloopType = switch (type)
		{
			case "boolean" -> "boolean";
			case "int", "unsignedShort" -> "integer";
			case "short", "unsignedByte" -> "short";
			case "byte" -> "byte";
			case "long", "unsignedInt" -> "long";
			case "integer", "nonNegativeInteger", "nonPositiveInteger", "positiveInteger", "negativeInteger", "unsignedLong" ->
				"bigInteger";
			case "decimal" -> "bigDecimal";
			case "float" -> "float";
			case "double" -> "double";
			case "date", "dateTime", "time" -> "date";
			case "base64Binary", "hexBinary" -> "byte[]";
			case "anyType", "anySimpleType" -> "object";
			default -> "string";
		};
		GloopObject<?> object = GloopObjectRegistry.getRegisteredObjectByType(gloopType, name);
		if (object instanceof GloopDate date)
		{
			date.setXmlType(type);
		}
		return object;
	}

	/**
	 * Expands a declaration unless it is being expanded already (a recursive type), which gives an empty model
	 */
	private GloopObject<?> guarded(String key, String name, String path, Supplier<GloopObject<?>> expansion)
	{
		if (expanding.contains(key))
		{
			warnings.add(path + ": " + key + " contains itself, kept as an empty model");
			GloopModel model = new GloopModel(name);
			model.setAllowExtraProperties(true);
			return model;
		}
		expanding.push(key);
		try
		{
			return expansion.get();
		}
		finally
		{
			expanding.pop();
		}
	}

	private static <T extends GloopObject<?>> T documented(T object, Element declaration)
	{
		Element annotation = child(declaration, "annotation");
		Element documentation = annotation != null ? child(annotation, "documentation") : null;
		if (documentation != null && !documentation.getTextContent().isBlank())
		{
			object.setComments(documentation.getTextContent().trim());
		}
		return object;
	}

	private static boolean isXsd(Node node, String localName)
	{
		return node instanceof Element && XSD.equals(node.getNamespaceURI()) && localName.equals(node.getLocalName());
	}

	private static List<Element> children(Element parent)
	{
		List<Element> children = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element element)
			{
				children.add(element);
			}
		}
		return children;
	}

	private static Element child(Element parent, String localName)
	{
		return children(parent).stream().filter(child -> isXsd(child, localName)).findFirst().orElse(null);
	}

	private static String prefix(String qName)
	{
		int colon = qName.indexOf(':');
		return colon < 0 ? null : qName.substring(0, colon);
	}

	private static String localName(String qName)
	{
		return qName.substring(qName.indexOf(':') + 1);
	}
}
