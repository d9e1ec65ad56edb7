package io.toro.coder.httpclient.request.auth;

/**
 * Authorization by the session of an Integrate instance: the session ID sent as X-Auth-Token header.
 */
public class IntegrateSessionAuth extends AbstractAuth
{
	/**
	 * The header the session ID is sent in
	 */
	public static final String HEADER = "X-Auth-Token"; //$NON-NLS-1$

	private String sessionId;

	@Override
	public AuthType getType()
	{
		// Must be the type under which HttpRequest.getAuth returns this instance.
		return AuthType.INTEGRATE_SESSION;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
}
