package io.toro.coder.ui.validation;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.Status;

/**
 * A status found by a validation rule, with extra attributes for the marker made of it.
 */
public class ValidationStatus extends Status
{
	/**
	 * Insertion order is kept, so the attributes come back in the order they were put.
	 */
	private final Map<String, String> extraAttributes = new LinkedHashMap<>();

	/**
	 * @param severity an {@link org.eclipse.core.runtime.IStatus} severity
	 */
	public ValidationStatus(int severity, String message)
	{
		super(severity, ValidationStatus.class, message);
	}

	/**
	 * @return the attributes to set on the marker of this status, by name; modifiable
	 */
	public Map<String, String> getExtraAttributes()
	{
		return extraAttributes;
	}
}
