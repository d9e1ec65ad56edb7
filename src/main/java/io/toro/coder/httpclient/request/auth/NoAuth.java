/*
 * Marks a request sent without authorization; it holds no state.
 */
package io.toro.coder.httpclient.request.auth;

/**
 * No authorization.
 */
public class NoAuth extends AbstractAuth
{
	@Override
	public AuthType getType()
	{
		return AuthType.NONE;
	}
}
