package io.toro.coder.integrate.api.http;

/**
 * The answer to a {@link CoderHttpClient} request: the HTTP status and the body read as the asked type. A request
 * that got no answer (server not reachable, bad URL) has status 0 and no content.
 *
 * @param <T> the type the body is read as
 */
public class CoderHttpResponse<T>
{
	private final int status;
	private final T content;
	private final String statusMessage;

	/**
	 * Status 0 with null content means no answer; a non-zero status with null content means an
	 * empty or unreadable body.
	 */
	CoderHttpResponse(int status, T content, String statusMessage)
	{
		this.status = status;
		this.content = content;
		this.statusMessage = statusMessage;
	}

	/**
	 * @return the HTTP status code, 0 if there was no answer
	 */
	public int getStatus()
	{
		return status;
	}

	/**
	 * @return the body read as the asked type, null if there was none or it could not be read
	 */
	public T getContent()
	{
		return content;
	}

	/**
	 * @return what happened, e.g. "HTTP 200", or why there is no content
	 */
	public String getStatusMessage()
	{
		return statusMessage;
	}
}
