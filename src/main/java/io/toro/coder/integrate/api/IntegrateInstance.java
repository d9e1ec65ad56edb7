package io.toro.coder.integrate.api;

import java.util.Objects;

/**
 * An Integrate (Martini) instance: the workspace project of its name, whose top folders with a code folder are its
 * packages, and the server that runs it, reached at its base URL with its credentials. Instances are equal by name.
 */
public class IntegrateInstance
{
	private final String name;
	private final String baseUrl;
	private final String username;
	private final String password;

	/**
	 * An instance without credentials
	 */
	public IntegrateInstance(String name, String baseUrl)
	{
		// Without a username no Authorization header is sent.
		this(name, baseUrl, null, null);
	}

	public IntegrateInstance(String name, String baseUrl, String username, String password)
	{
		this.name = name;
		this.baseUrl = baseUrl;
		this.username = username;
		this.password = password;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @return the workspace path of the instance's project, e.g. /instance
	 */
	public String getLocation()
	{
		// E.g. name "dev" gives "/dev".
		return "/" + name; //$NON-NLS-1$
	}

	/**
	 * @return the URL of the server, e.g. http://127.0.0.1:8080
	 */
	public String getBaseUrl()
	{
		return baseUrl;
	}

	/**
	 * @return the user the Coder API is asked as, or null to ask without credentials
	 */
	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Only the name counts, so two instances with different URLs or credentials are equal,
		// e.g. as map keys or set members.
		return obj instanceof IntegrateInstance && Objects.equals(name, ((IntegrateInstance) obj).name);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(name);
	}

	@Override
	public String toString()
	{
		// Shows only the name and the base URL, never the credentials.
		return name + " (" + baseUrl + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
