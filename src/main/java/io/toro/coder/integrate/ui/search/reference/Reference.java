package io.toro.coder.integrate.ui.search.reference;

/**
 * A reference to a declaration of an Integrate package: its namespace and the kind of declaration ("gloop", "model",
 * "flux", "groovy" or "code" for core services)
 */
public class Reference
{
	private final String namespace;
	private final String type;

	/**
	 * Neither value is checked. A type outside the listed kinds makes DeclarationUtil find no
	 * file.
	 */
	public Reference(String namespace, String type)
	{
		this.namespace = namespace;
		this.type = type;
	}

	public String getNamespace()
	{
		return namespace;
	}

	public String getType()
	{
		return type;
	}
}
