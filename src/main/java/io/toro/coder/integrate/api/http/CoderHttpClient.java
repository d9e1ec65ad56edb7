package io.toro.coder.integrate.api.http;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.coder.integrate.api.IntegrateInstance;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

/**
 * One request to an Integrate server, set up step by step: the URL (based on the instance's server), the method,
 * the body and the headers; {@link #executeAsync(Class)} sends it, with the instance's credentials if it has any,
 * and reads the JSON answer.
 */
public class CoderHttpClient
{
	/**
	 * Fields of the answer that the type lacks are skipped instead of failing the read.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
		.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	private static final Duration TIMEOUT = Duration.ofMinutes(2);
	private static final int SHOWN_BODY_LENGTH = 200;

	private final HttpClient httpClient;
	private final IntegrateInstance instance;
	private final CoderURIBuilder uri;
	/**
	 * One builder for the life of the client; each executeAsync builds from its current state, so
	 * headers set before stay set.
	 */
	private final HttpRequest.Builder request = HttpRequest.newBuilder().timeout(TIMEOUT);
	private String method = "GET"; //$NON-NLS-1$
	private String body;
	private IllegalArgumentException invalidBaseUrl;

	CoderHttpClient(HttpClient httpClient, IntegrateInstance instance)
	{
		this.httpClient = httpClient;
		this.instance = instance;
		this.uri = CoderURIBuilder.make();
		// Without an instance or base URL the base stays empty and the built URI has no scheme,
		// which request.uri turns down when sending; it is then reported as an invalid URL.
		if (instance != null && instance.getBaseUrl() != null)
		{
			try
			{
				uri.instance(instance);
			}
			catch (IllegalArgumentException e)
			{
				// Kept and thrown only when sending, so the constructor does not throw and the
				// failure arrives as a status-0 response in the future.
				invalidBaseUrl = e;
			}
		}
	}

	/**
	 * Adds to the URL, which starts at the instance's server
	 */
	public CoderHttpClient url(Consumer<CoderURIBuilder> builder)
	{
		builder.accept(uri);
		return this;
	}

	public CoderHttpClient get()
	{
		method = "GET"; //$NON-NLS-1$
		return this;
	}

	public CoderHttpClient post()
	{
		method = "POST"; //$NON-NLS-1$
		return this;
	}

	/**
	 * Sets the body, sent as UTF-8 text
	 */
	public CoderHttpClient bodyString(String body)
	{
		this.body = body;
		return this;
	}

	public CoderHttpClient acceptJSON()
	{
		request.setHeader("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		return this;
	}

	/**
	 * Sends the request. The future does not fail if the server cannot be reached: its response then has status 0
	 * and says why.
	 *
	 * @param type what the JSON body is read as
	 */
	public <T> CompletableFuture<CoderHttpResponse<T>> executeAsync(Class<T> type)
	{
		URI target;
		try
		{
			if (invalidBaseUrl != null)
			{
				throw invalidBaseUrl;
			}
			// Both build() (malformed base) and request.uri() (no http or https scheme) throw
			// IllegalArgumentException, caught together here.
			target = uri.build();
			request.uri(target);
		}
		catch (IllegalArgumentException e)
		{
			return CompletableFuture.completedFuture(new CoderHttpResponse<>(0, null,
				"Invalid URL of Integrate instance " + (instance != null ? instance.getName() : null) + ": " //$NON-NLS-1$ //$NON-NLS-2$
					+ e.getMessage()));
		}
		if (body != null)
		{
			// Only set with a body; a request without one has no Content-Type.
			request.setHeader("Content-Type", "text/plain; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (instance != null && instance.getUsername() != null)
		{
			// Basic credentials are "user:password" as UTF-8 in Base64, e.g. "a:b" gives "Basic
			// YTpi". A null password is sent as empty, "a:".
			String credentials = instance.getUsername() + ':' + (instance.getPassword() != null ? instance.getPassword() : ""); //$NON-NLS-1$
			request.setHeader("Authorization", //$NON-NLS-1$
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))); //$NON-NLS-1$
		}
		request.method(method, body != null ? HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)
			: HttpRequest.BodyPublishers.noBody());
		return httpClient.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
			.handle((response, error) -> error != null ? failed(target, error) : read(response, type));
	}

	private static <T> CoderHttpResponse<T> read(HttpResponse<String> response, Class<T> type)
	{
		int status = response.statusCode();
		String text = response.body();
		if (text == null || text.isBlank())
		{
			// A blank body is not given to the mapper; the status is kept, content is null.
			return new CoderHttpResponse<>(status, null, "HTTP " + status + ", no content"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try
		{
			return new CoderHttpResponse<>(status, MAPPER.readValue(text, type), "HTTP " + status); //$NON-NLS-1$
		}
		catch (IOException e)
		{
			// A long unreadable body is cut to 200 characters: a 500-character error page shows
			// its first 200 and "...".
			String shown = text.length() > SHOWN_BODY_LENGTH ? text.substring(0, SHOWN_BODY_LENGTH) + "..." : text; //$NON-NLS-1$
			return new CoderHttpResponse<>(status, null, "HTTP " + status + ", unexpected answer: " + shown); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static <T> CoderHttpResponse<T> failed(URI target, Throwable error)
	{
		// The failure may come wrapped in a CompletionException; its cause says what went wrong.
		Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
		// Some causes, e.g. a ConnectException, may have no message; the class name stands in.
		String reason = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
		return new CoderHttpResponse<>(0, null, "No answer from " + target + ": " + reason); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
