/*
 * Marks a request sent without a body; it holds no state.
 */
package io.toro.coder.httpclient.request.body;

/**
 * No body.
 */
public class NoBody extends AbstractHttpBody
{
	@Override
	public BodyType getBodyType()
	{
		return BodyType.NONE;
	}
}
