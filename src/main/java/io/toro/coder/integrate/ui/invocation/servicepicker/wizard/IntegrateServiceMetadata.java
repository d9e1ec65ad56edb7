package io.toro.coder.integrate.ui.invocation.servicepicker.wizard;

import io.toro.integrate.core.invocation.Service;

/**
 * A service created by an {@link IntegrateServiceCreator}, and the content of its file.
 */
public class IntegrateServiceMetadata
{
	private final Service service;
	private final String content;

	/**
	 * Neither argument is checked for null, and the getters return them as given.
	 */
	public IntegrateServiceMetadata(Service service, String content)
	{
		this.service = service;
		this.content = content;
	}

	public Service getService()
	{
		return service;
	}

	public String getContent()
	{
		return content;
	}
}
