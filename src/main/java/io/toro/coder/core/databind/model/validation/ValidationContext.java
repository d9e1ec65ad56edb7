package io.toro.coder.core.databind.model.validation;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.dependency.DependencyResolver;

/**
 * What validation rules know of the surroundings of the element they validate, made by the context factory
 * of a {@link ModelValidator}
 */
public interface ValidationContext
{
	/**
	 * @return the resolver of dependencies between Integrate packages, by default the registered OSGi service
	 */
	default DependencyResolver getDependencyResolver()
	{
		// Looked up on every call; null when no resolver is registered or no bundle context is
		// available.
		return CoderServiceUtil.getBundleService(DependencyResolver.class);
	}
}
