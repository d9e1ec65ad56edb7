package io.toro.coder.core.databind.model.validation;

import org.eclipse.core.runtime.IStatus;

/**
 * Follows the validation cycles of a {@link ModelValidator}: statuses are cleared (all of them or those of the
 * revalidated elements), new ones put, and the end of the cycle is told. Called in the validating thread.
 */
public interface ValidationCycleListener
{
	/**
	 * All statuses are dropped, a validation of the whole model starts
	 */
	void clear();

	/**
	 * The statuses of element are dropped, it is validated again
	 */
	void clearStatus(Object element);

	/**
	 * A problem was found in element
	 */
	void putStatus(Object element, IStatus status);

	/**
	 * The validation cycle ended
	 */
	void validationDone();
}
