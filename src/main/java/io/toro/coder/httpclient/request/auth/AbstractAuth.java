package io.toro.coder.httpclient.request.auth;

/**
 * The authorization a request is sent with.
 */
public abstract class AbstractAuth implements Cloneable
{
	/**
	 * The kinds of authorization
	 */
	public enum AuthType
	{
		NONE, BASIC_AUTH, OAUTH1, OAUTH2, INTEGRATE_SESSION
	}

	public abstract AuthType getType();

	@Override
	public AbstractAuth clone()
	{
		try
		{
			// This clone is shallow. The subclasses shown hold only strings, so their copies are
			// independent.
			return (AbstractAuth) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
