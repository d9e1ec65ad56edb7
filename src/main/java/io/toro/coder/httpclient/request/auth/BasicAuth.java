package io.toro.coder.httpclient.request.auth;

/**
 * HTTP basic authorization: an Authorization header of the user name and password.
 */
public class BasicAuth extends AbstractAuth
{
	private String username;
	private String password;

	@Override
	public AuthType getType()
	{
		// Must be the type under which HttpRequest.getAuth returns this instance.
		return AuthType.BASIC_AUTH;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}
}
