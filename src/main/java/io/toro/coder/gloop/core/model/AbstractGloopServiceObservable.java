package io.toro.coder.gloop.core.model;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import io.toro.gloop.service.AbstractGloopService;

/**
 * Observable of a service: name, comments, input and output models (observed as {@link InvokeableContextObservable}s
 * of the service) and its REST exposure: URL paths, HTTP methods and body parameter.
 *
 * @param <T> the type of the wrapped service
 */
public abstract class AbstractGloopServiceObservable<T extends AbstractGloopService> extends InvokeableObservable<T>
{
	/**
	 * The HTTP methods a service can be exposed with
	 */
	public enum HttpMethod
	{
		GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS;

		/**
		 * @return whether requests of this method carry a body
		 */
		public boolean hasBody()
		{
			return this == POST || this == PUT || this == PATCH;
		}
	}

	private final T gloopService;
	private final InvokeableContextObservable inputModel;
	private final InvokeableContextObservable outputModel;
	private boolean readOnly;

	protected AbstractGloopServiceObservable(T gloopService)
	{
		// A service is the root of its tree, so it has no parent.
		super(null);
		this.gloopService = gloopService;
		inputModel = new InvokeableContextObservable(this, gloopService.getInput());
		outputModel = new InvokeableContextObservable(this, gloopService.getOutput());
	}

	public T getGloopService()
	{
		return gloopService;
	}

	@Override
	public T getInvokeable()
	{
		return gloopService;
	}

	@Override
	public int getLineNumber()
	{
		return 0;
	}

	public String getName()
	{
		return gloopService.getName();
	}

	public void setName(String name)
	{
		String oldValue = getName();
		gloopService.setName(name);
		firePropertyChange("name", oldValue, name);
	}

	public String getComments()
	{
		return gloopService.getComments();
	}

	public void setComments(String comments)
	{
		String oldValue = getComments();
		gloopService.setComments(comments);
		firePropertyChange("comments", oldValue, comments);
	}

	public boolean isValidateInput()
	{
		return gloopService.isValidateInput();
	}

	public void setValidateInput(boolean validateInput)
	{
		boolean oldValue = isValidateInput();
		gloopService.setValidateInput(validateInput);
		firePropertyChange("validateInput", oldValue, validateInput);
	}

	public boolean isValidateOutput()
	{
		return gloopService.isValidateOutput();
	}

	public void setValidateOutput(boolean validateOutput)
	{
		boolean oldValue = isValidateOutput();
		gloopService.setValidateOutput(validateOutput);
		firePropertyChange("validateOutput", oldValue, validateOutput);
	}

	public InvokeableContextObservable getInputModel()
	{
		return inputModel;
	}

	public InvokeableContextObservable getOutputModel()
	{
		return outputModel;
	}

	/**
	 * @return a copy of the REST URL paths, e.g. /customers/{id}
	 */
	public List<String> getUrlPaths()
	{
		// A copy, so callers cannot change the service's paths without an event, and the old value
		// kept in setUrlPaths is not changed under it.
		return new ArrayList<>(gloopService.getPaths());
	}

	public void setUrlPaths(List<String> urlPaths)
	{
		List<String> oldValue = getUrlPaths();
		gloopService.getPaths().clear();
		// A null list leaves the service with no paths.
		if (urlPaths != null)
		{
			gloopService.getPaths().addAll(urlPaths);
		}
		firePropertyChange("urlPaths", oldValue, getUrlPaths());
	}

	/**
	 * @return the HTTP methods of the REST exposure (unknown method names are left out)
	 */
	public Set<HttpMethod> getHttpMethods()
	{
		Set<HttpMethod> methods = EnumSet.noneOf(HttpMethod.class);
		// Stored names that are no enum constant are skipped here but stay in the service until
		// setHttpMethods rewrites the list.
		for (String method : gloopService.getMethods())
		{
			try
			{
				// Locale.ROOT keeps upper-casing independent of the default locale; under a
				// Turkish locale "options" would become OPTİONS and be dropped.
				methods.add(HttpMethod.valueOf(method.toUpperCase(Locale.ROOT)));
			}
			catch (IllegalArgumentException e)
			{
				// Not one of ours
			}
		}
		return methods;
	}

	public void setHttpMethods(Set<HttpMethod> httpMethods)
	{
		Set<HttpMethod> oldValue = getHttpMethods();
		gloopService.getMethods().clear();
		if (httpMethods != null)
		{
			// EnumSet.copyOf throws for an empty collection that is not an EnumSet, hence the
			// substitute. The copy also stores each method once in enum order, e.g. {PUT, GET} is
			// written as GET, PUT.
			EnumSet.copyOf(httpMethods.isEmpty() ? EnumSet.noneOf(HttpMethod.class) : httpMethods)
				.forEach(method -> gloopService.getMethods().add(method.name()));
		}
		firePropertyChange("httpMethods", oldValue, getHttpMethods());
	}

	/**
	 * @return the name of the input property receiving the request body
	 */
	public String getBodyParameter()
	{
		return gloopService.getBodyParameter();
	}

	public void setBodyParameter(String bodyParameter)
	{
		String oldValue = getBodyParameter();
		gloopService.setBodyParameter(bodyParameter);
		firePropertyChange("bodyParameter", oldValue, bodyParameter);
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public void setReadOnly(boolean readOnly)
	{
		boolean oldValue = this.readOnly;
		// Held only by the observable; the wrapped service does not store it.
		this.readOnly = readOnly;
		firePropertyChange("readOnly", oldValue, readOnly);
	}

	@Override
	public String toString()
	{
		// Null when the service has no name.
		return getName();
	}
}
