package io.toro.coder.integrate.ui.invocation.servicepicker.wizard;

import io.toro.integrate.core.invocation.ServiceGroup;

/**
 * Creates, for the service picker, a service of one kind that receives an invocation event. An OSGi service.
 */
public interface IntegrateServiceCreator
{
	/**
	 * @return the kind of the services it creates
	 */
	ServiceGroup.Type getServiceType();

	/**
	 * @return the new service and the content of its file
	 */
	IntegrateServiceMetadata create(IntegrateServiceCreationContext context);
}
