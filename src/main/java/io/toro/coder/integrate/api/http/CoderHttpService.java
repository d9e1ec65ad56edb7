package io.toro.coder.integrate.api.http;

import io.toro.coder.integrate.api.IntegrateInstance;

import java.net.http.HttpClient;
import java.time.Duration;

/**
 * Makes clients for requests to Integrate servers; they share one {@link HttpClient}. An OSGi service.
 */
public class CoderHttpService
{
	/**
	 * One HttpClient for all clients, so connections are shared. 10 seconds bound the connection;
	 * each request then has its own 2 minutes. Redirects are followed, except from https to http.
	 */
	private final HttpClient httpClient = HttpClient.newBuilder()
		.connectTimeout(Duration.ofSeconds(10))
		.followRedirects(HttpClient.Redirect.NORMAL)
		.build();

	/**
	 * @return a client for a GET request to the instance's server
	 */
	public CoderHttpClient from(IntegrateInstance instance)
	{
		return new CoderHttpClient(httpClient, instance);
	}
}
