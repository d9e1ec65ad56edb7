/*
 * Raised by VariableManager when a variable resolves to no value, keeping the variable name and
 * the context where its text was.
 */
package io.toro.coder.httpclient.variable;

/**
 * A text names a variable that has no value.
 */
public class VariableNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String variable;
	/**
	 * Transient, so it is not serialized: after deserialization getContext returns null, but the
	 * message still names the context.
	 */
	private final transient VariableContext context;

	public VariableNotFoundException(String variable, VariableContext context)
	{
		super(String.format("Variable '%s' not found in %s", variable, context)); //$NON-NLS-1$
		this.variable = variable;
		this.context = context;
	}

	public String getVariable()
	{
		return variable;
	}

	public VariableContext getContext()
	{
		return context;
	}
}
