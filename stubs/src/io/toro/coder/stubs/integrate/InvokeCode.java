// Stands in for the Integrate (Martini) server: how it writes code invoking a service for the Coder HTTP API.
package io.toro.coder.stubs.integrate;

/**
 * Writes a Java or Groovy class that invokes a service through the server's invoke URL: it posts the inputs as a
 * form and answers the service's output as JSON. The class is named after the service, e.g. api_GetPetInvoker for
 * api.GetPet.
 */
final class InvokeCode
{
	private InvokeCode()
	{
	}

	static String generate(boolean java, String serviceName, String serviceUrl)
	{
		String className = serviceName.replace('.', '_') + "Invoker";
		if (java)
		{
			String url = serviceUrl.replace("\\", "\\\\").replace("\"", "\\\"");
			return """
				import java.net.URI;
				import java.net.URLEncoder;
				import java.net.http.HttpClient;
				import java.net.http.HttpRequest;
				import java.net.http.HttpResponse;
				import java.nio.charset.StandardCharsets;
				import java.util.Map;
				import java.util.stream.Collectors;

				public class %1$s {

				    private static final String SERVICE_URL = "%2$s";

				    /**
				     * Invokes %3$s with the given inputs.
				     *
				     * @return the output of the service as JSON
				     */
				    public static String invoke(Map<String, String> inputs) throws Exception {
				        String form = inputs.entrySet().stream()
				            .map(input -> URLEncoder.encode(input.getKey(), StandardCharsets.UTF_8) + "="
				                + URLEncoder.encode(input.getValue(), StandardCharsets.UTF_8))
				            .collect(Collectors.joining("&"));
				        HttpRequest request = HttpRequest.newBuilder(URI.create(SERVICE_URL))
				            .header("Content-Type", "application/x-www-form-urlencoded")
				            .header("Accept", "application/json")
				            .POST(HttpRequest.BodyPublishers.ofString(form))
				            .build();
				        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
				    }
				}
				""".formatted(className, url, serviceName);
		}
		return """
			class %1$s {

			    static final String SERVICE_URL = '%2$s'

			    /**
			     * Invokes %3$s with the given inputs.
			     *
			     * @return the output of the service as JSON
			     */
			    static String invoke(Map<String, ?> inputs) {
			        HttpURLConnection connection = (HttpURLConnection) new URL(SERVICE_URL).openConnection()
			        connection.requestMethod = 'POST'
			        connection.doOutput = true
			        connection.setRequestProperty('Content-Type', 'application/x-www-form-urlencoded')
			        connection.setRequestProperty('Accept', 'application/json')
			        connection.outputStream.withWriter('UTF-8') { writer ->
			            writer << inputs.collect { name, value ->
			                URLEncoder.encode(name, 'UTF-8') + '=' + URLEncoder.encode(String.valueOf(value), 'UTF-8')
			            }.join('&')
			        }
			        connection.inputStream.getText('UTF-8')
			    }
			}
			""".formatted(className, serviceUrl.replace("\\", "\\\\").replace("'", "\\'"), serviceName);
	}
}
