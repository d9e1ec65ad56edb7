// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.property;

/** A Gloop object that can be written as an XML attribute rather than an element. */
public interface XmlAttributable {

	boolean isXmlAttribute();

	void setXmlAttribute(boolean xmlAttribute);
}
