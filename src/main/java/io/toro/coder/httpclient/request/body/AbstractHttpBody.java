package io.toro.coder.httpclient.request.body;

/**
 * The body a request is sent with.
 */
public abstract class AbstractHttpBody implements Cloneable
{
	/**
	 * The kinds of body
	 */
	public enum BodyType
	{
		NONE, RAW_TEXT, FORM_DATA, FORM_URLENCODED, BINARY
	}

	public abstract BodyType getBodyType();

	@Override
	public AbstractHttpBody clone()
	{
		try
		{
			// This clone is shallow. Subclasses that hold lists override it to copy them.
			return (AbstractHttpBody) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
