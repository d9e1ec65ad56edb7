package io.toro.coder.core.databind.model.validation;

import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * A check that a {@link ModelValidator} applies to the elements it matches
 */
public interface ValidationRule
{
	/**
	 * @return whether this rule applies to element in context
	 */
	boolean match(Object element, ValidationContext context);

	/**
	 * @return the problems found in a matched element, empty if there are none
	 */
	List<IStatus> validate(Object element, ValidationContext context);
}
