package io.toro.coder.httpclient.variable;

import io.toro.coder.httpclient.request.HttpRequest;

/**
 * Where a text with variables is: the request, the element of the request (a pair, a body, an authorization) and the
 * property of the element.
 */
public final class VariableContext
{
	private final HttpRequest request;
	private final Object element;
	private final String propertyName;

	private VariableContext(HttpRequest request, Object element, String propertyName)
	{
		this.request = request;
		this.element = element;
		this.propertyName = propertyName;
	}

	/**
	 * @return a builder of contexts in the request, which can build several contexts as element and property change
	 */
	public static VariableContextBuilder newContext(HttpRequest request)
	{
		return new VariableContextBuilder(request);
	}

	public HttpRequest getRequest()
	{
		return request;
	}

	public Object getElement()
	{
		return element;
	}

	public String getPropertyName()
	{
		return propertyName;
	}

	@Override
	public String toString()
	{
		// Reads from the inner part out, e.g. "value of <element> of request <request>"; a null
		// property or element is left out with its " of ".
		return (propertyName != null ? propertyName + " of " : "") //$NON-NLS-1$ //$NON-NLS-2$
			+ (element != null ? element + " of " : "") + "request " + request; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Builds contexts of one request
	 */
	public static final class VariableContextBuilder
	{
		private final HttpRequest request;
		private Object element;
		private String propertyName;

		private VariableContextBuilder(HttpRequest request)
		{
			this.request = request;
		}

		/**
		 * Sets the element, and clears the property
		 */
		public VariableContextBuilder element(Object element)
		{
			this.element = element;
			// Clearing the property keeps a new element from being paired with the property name
			// of the element before it.
			this.propertyName = null;
			return this;
		}

		public VariableContextBuilder propertyName(String propertyName)
		{
			this.propertyName = propertyName;
			return this;
		}

		public VariableContext build()
		{
			// Each build takes the current element and property, so contexts built earlier keep
			// theirs when the builder is changed later.
			return new VariableContext(request, element, propertyName);
		}
	}
}
