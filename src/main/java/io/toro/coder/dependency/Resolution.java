package io.toro.coder.dependency;

import org.eclipse.core.runtime.IPath;

/**
 * The outcome of resolving a file that an Integrate package refers to
 */
public class Resolution
{
	/**
	 * How a file was resolved
	 */
	public enum Status
	{
		// Found in the package itself or in a package it depends on
		RESOLVED,
		// Found only in a package that the referring package doesn't depend on
		MISSING_DEPENDENCY,
		// Found in no package of the instance
		NOT_FOUND
	}

	private final Status status;
	private final IPath path;

	/**
	 * DependencyResolver gives a null path only with NOT_FOUND. RESOLVED and MISSING_DEPENDENCY
	 * carry the path of the file found.
	 */
	public Resolution(Status status, IPath path)
	{
		this.status = status;
		this.path = path;
	}

	public Status getStatus()
	{
		return status;
	}

	/**
	 * @return the workspace path of the file found, null if it was not found
	 */
	public IPath getPath()
	{
		return path;
	}
}
