package io.toro.coder.integrate.ui.invocation.servicepicker.wizard;

import io.toro.coder.integrate.ui.invocation.servicepicker.wizard.property.InvocationEventProperty;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What a service is created for: its simple name, its namespace (the qualified name, e.g. folder.Service) and the
 * properties of the invocation event it receives.
 */
public class IntegrateServiceCreationContext
{
	private final String serviceName;
	private final String namespace;
	private final Set<InvocationEventProperty> properties;

	public IntegrateServiceCreationContext(String serviceName, String namespace, Set<InvocationEventProperty> properties)
	{
		this.serviceName = serviceName;
		this.namespace = namespace;
		// Copies the set so later changes to the caller's set do not show here, and keeps its
		// order. Properties with the same name keep the first one. A null set throws
		// NullPointerException.
		this.properties = Collections.unmodifiableSet(new LinkedHashSet<>(properties));
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public String getNamespace()
	{
		return namespace;
	}

	/**
	 * @return the event's properties, in order
	 */
	public Set<InvocationEventProperty> getProperties()
	{
		return properties;
	}
}
