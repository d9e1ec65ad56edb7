// Stands in for the Integrate server library (io.toro.integrate.core), written from TORO Coder's calls.
package io.toro.integrate.core.invocation;

import java.util.Objects;

/**
 * A service that can be invoked: its name (a Gloop service's namespace, a Groovy method's signature), the name of its
 * group and its kind. Equal by all three.
 */
public final class Service
{
	private final String name;
	private final String groupName;
	private final ServiceGroup.Type type;

	private Service(Builder builder)
	{
		this.name = builder.name;
		this.groupName = builder.groupName;
		this.type = builder.type;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public String getName()
	{
		return name;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public ServiceGroup.Type getType()
	{
		return type;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Service other && Objects.equals(name, other.name)
			&& Objects.equals(groupName, other.groupName) && type == other.type;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(name, groupName, type);
	}

	@Override
	public String toString()
	{
		return type + " " + name; //$NON-NLS-1$
	}

	/**
	 * Builds a service
	 */
	public static final class Builder
	{
		private String name;
		private String groupName;
		private ServiceGroup.Type type;

		private Builder()
		{
		}

		public Builder name(String name)
		{
			this.name = name;
			return this;
		}

		public Builder groupName(String groupName)
		{
			this.groupName = groupName;
			return this;
		}

		public Builder type(ServiceGroup.Type type)
		{
			this.type = type;
			return this;
		}

		/**
		 * @throws NullPointerException without name or type
		 */
		public Service build()
		{
			Objects.requireNonNull(name, "name"); //$NON-NLS-1$
			Objects.requireNonNull(type, "type"); //$NON-NLS-1$
			return new Service(this);
		}
	}
}
