// Stands in for the Integrate server library (io.toro.integrate.core), written from TORO Coder's calls.
package io.toro.integrate.core.invocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Services of one kind grouped under a name, e.g. the methods of a Groovy class.
 */
public class ServiceGroup
{
	/**
	 * The kinds of services
	 */
	public enum Type
	{
		GLOOP, GROOVY
	}

	private final String name;
	private final Type type;
	private final List<Service> services = new ArrayList<>();

	public ServiceGroup(String name, Type type)
	{
		this.name = name;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public Type getType()
	{
		return type;
	}

	/**
	 * @return the services (live list)
	 */
	public List<Service> getServices()
	{
		return services;
	}
}
