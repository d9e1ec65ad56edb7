package io.toro.coder.core.databind.model.validation;

/**
 * Context of elements whose context could not be made; rules that need a particular context don't match it
 */
public final class NullValidationContext implements ValidationContext
{
	private static final NullValidationContext INSTANCE = new NullValidationContext();

	private NullValidationContext()
	{
	}

	/**
	 * Always the same instance, so rules can test for it with ==.
	 */
	public static NullValidationContext getInstance()
	{
		return INSTANCE;
	}
}
