package io.toro.coder.httpclient.request.auth;

/**
 * OAuth 2.0 authorization: the access token as bearer token.
 */
public class OAuth2 extends AbstractAuth
{
	/**
	 * The only state is a String, so the inherited shallow clone is enough.
	 */
	private String accessToken;

	@Override
	public AuthType getType()
	{
		return AuthType.OAUTH2;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public void setAccessToken(String accessToken)
	{
		this.accessToken = accessToken;
	}
}
