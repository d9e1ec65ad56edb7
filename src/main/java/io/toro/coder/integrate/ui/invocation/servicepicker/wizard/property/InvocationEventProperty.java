package io.toro.coder.integrate.ui.invocation.servicepicker.wizard.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A property of an invocation event, which a service invoked by the event receives: its name, Java type (with type
 * parameters, e.g. java.util.List of java.lang.String), whether it is an array, the Gloop model it is if any, its
 * description and the values it can have. Equal by name.
 */
public class InvocationEventProperty
{
	private final String name;
	private final String type;
	/**
	 * These lists are final but mutable, and they have no setters. Callers fill the type
	 * parameters and choices through the live lists the getters return.
	 */
	private final List<String> typeParameters = new ArrayList<>();
	private boolean array;
	private String modelReference;
	private String description;
	private final List<Object> choices = new ArrayList<>();

	public InvocationEventProperty(String name, String type)
	{
		this.name = name;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @return the qualified class name, or the name of a primitive type
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * @return the qualified class names of the type parameters (live list)
	 */
	public List<String> getTypeParameters()
	{
		return typeParameters;
	}

	public boolean isArray()
	{
		return array;
	}

	public void setArray(boolean array)
	{
		this.array = array;
	}

	/**
	 * @return the namespace of the Gloop model, or null
	 */
	public String getModelReference()
	{
		return modelReference;
	}

	public void setModelReference(String modelReference)
	{
		this.modelReference = modelReference;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * @return the values it can have, empty for any (live list)
	 */
	public List<Object> getChoices()
	{
		return choices;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Only the name counts. Two properties with the same name but different types or choices
		// are equal, so a set keeps just one of them.
		return obj instanceof InvocationEventProperty other && Objects.equals(name, other.name);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(name);
	}

	@Override
	public String toString()
	{
		// For example "items: java.util.List". Type parameters and the array flag are not shown.
		return name + ": " + type; //$NON-NLS-1$
	}
}
