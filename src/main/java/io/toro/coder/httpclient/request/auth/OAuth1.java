/*
 * Holds the OAuth 1.0 settings of a request as plain String properties, all null until set. Every
 * field is an immutable String, so the shallow clone inherited from AbstractAuth gives a copy that
 * shares nothing editable with the source.
 */
package io.toro.coder.httpclient.request.auth;

/**
 * OAuth 1.0 authorization: an Authorization header signed with HMAC-SHA1 by the consumer secret and token secret;
 * a blank nonce is generated at each send.
 */
public class OAuth1 extends AbstractAuth
{
	private String consumerKey;
	private String consumerSecret;
	private String accessToken;
	private String tokenSecret;
	/**
	 * Starts null; the class keeps whatever is set and generates nothing itself.
	 */
	private String nonce;
	/**
	 * Kept as free text; nothing here checks it against a protocol version.
	 */
	private String version;
	private String realm;

	@Override
	public AuthType getType()
	{
		return AuthType.OAUTH1;
	}

	public String getConsumerKey()
	{
		return consumerKey;
	}

	public void setConsumerKey(String consumerKey)
	{
		this.consumerKey = consumerKey;
	}

	public String getConsumerSecret()
	{
		return consumerSecret;
	}

	public void setConsumerSecret(String consumerSecret)
	{
		this.consumerSecret = consumerSecret;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public void setAccessToken(String accessToken)
	{
		this.accessToken = accessToken;
	}

	public String getTokenSecret()
	{
		return tokenSecret;
	}

	public void setTokenSecret(String tokenSecret)
	{
		this.tokenSecret = tokenSecret;
	}

	public String getNonce()
	{
		return nonce;
	}

	public void setNonce(String nonce)
	{
		this.nonce = nonce;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getRealm()
	{
		return realm;
	}

	public void setRealm(String realm)
	{
		this.realm = realm;
	}
}
