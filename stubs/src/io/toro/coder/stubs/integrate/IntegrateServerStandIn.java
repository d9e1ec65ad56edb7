// Stands in for the Integrate (Martini) server: the part of its Coder HTTP API that TORO Coder asks, on loopback only.
package io.toro.coder.stubs.integrate;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.toro.gloop.object.property.GloopModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an Integrate server's Coder HTTP API. It serves one instance, whose packages are the folders with a
 * "code" folder in the instance directory (the instance's workspace project), and listens on the loopback address
 * only. Below /coder-api/command/{package}:
 * <ul>
 * <li>POST gloop/compileGloovy: compiles the body with the Groovy compiler; 412 with the first error's message and a
 * {lineNumber, startCol, endCol} payload, else OK</li>
 * <li>POST gloop/genModelsFromJsonSchema/{targetPath}, gloop/genModelsFromXmlSchema/{targetPath}, parameter
 * defaultModelName, the schema as body or its file: or loopback URL as parameter url: writes the .model files of the
 * schema into {package}/{targetPath}/model; the parts of the schema it skipped are its log messages</li>
 * <li>GET {serviceType}/genJavaInvokeCode, {serviceType}/genGroovyInvokeCode, parameter name: answers as message a
 * class invoking the service through the server's invoke URL</li>
 * </ul>
 * Answers are JSON: {"result": "OK" or "ERROR", "message", "logMessages", "payload"}.
 */
public final class IntegrateServerStandIn
{
	public static final String CODER_API_PATH = "coder-api";
	public static final int DEFAULT_PORT = 8080;

	private static final String COMMAND_PATH = "/" + CODER_API_PATH + "/command/";
	private static final String CODE_FOLDER = "code";
	private static final String MODEL_FOLDER = "model";
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final Path instanceDir;

	private IntegrateServerStandIn(Path instanceDir)
	{
		this.instanceDir = instanceDir.toAbsolutePath().normalize();
	}

	/**
	 * Args: [port (default 8080, 0 for any free one)] [instance directory (default the current one)]
	 */
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		Path instanceDir = Path.of(args.length > 1 ? args[1] : ".");
		HttpServer server = start(port, instanceDir);
		System.out.println("Integrate stand-in serving " + instanceDir.toAbsolutePath().normalize() + " on http://"
			+ server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort());
	}

	/**
	 * Starts serving on the loopback address; {@link HttpServer#stop(int)} ends it
	 *
	 * @param port the port, 0 for any free one (see {@link HttpServer#getAddress()})
	 * @param instanceDir the directory whose folders with a code folder are the packages
	 */
	public static HttpServer start(int port, Path instanceDir) throws IOException
	{
		IntegrateServerStandIn standIn = new IntegrateServerStandIn(instanceDir);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(COMMAND_PATH, standIn::handle);
		server.start();
		return server;
	}

	private record Answer(int status, Map<String, Object> json)
	{
		static Answer ok(String message, List<String> logMessages)
		{
			Map<String, Object> json = new LinkedHashMap<>();
			json.put("result", "OK");
			json.put("message", message);
			json.put("logMessages", logMessages);
			return new Answer(200, json);
		}

		static Answer error(int status, String message, Object payload)
		{
			Map<String, Object> json = new LinkedHashMap<>();
			json.put("result", "ERROR");
			json.put("message", message);
			json.put("logMessages", List.of());
			json.put("payload", payload);
			return new Answer(status, json);
		}
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try (exchange)
		{
			Answer answer;
			try
			{
				answer = command(exchange);
			}
			catch (IOException | RuntimeException | LinkageError e)
			{
				answer = Answer.error(500, e.toString(), null);
			}
			byte[] body = MAPPER.writeValueAsBytes(answer.json());
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(answer.status(), body.length);
			exchange.getResponseBody().write(body);
		}
	}

	private Answer command(HttpExchange exchange) throws IOException
	{
		List<String> segments = new ArrayList<>();
		for (String segment : exchange.getRequestURI().getRawPath().substring(COMMAND_PATH.length()).split("/"))
		{
			if (!segment.isEmpty())
			{
				segments.add(decode(segment));
			}
		}
		if (segments.size() < 3)
		{
			return Answer.error(404, "No such command: " + exchange.getRequestURI().getPath(), null);
		}
		String packageName = segments.get(0);
		String serviceType = segments.get(1);
		String command = segments.get(2);
		Path packageDir = instanceDir.resolve(packageName).normalize();
		if (!instanceDir.equals(packageDir.getParent()) || !Files.isDirectory(packageDir.resolve(CODE_FOLDER)))
		{
			return Answer.error(404, "No package " + packageName, null);
		}
		Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
		boolean post = "POST".equals(exchange.getRequestMethod());
		boolean get = "GET".equals(exchange.getRequestMethod());
		if (post && "gloop".equals(serviceType) && "compileGloovy".equals(command))
		{
			return compileGloovy(body(exchange));
		}
		if (post && "gloop".equals(serviceType)
			&& ("genModelsFromJsonSchema".equals(command) || "genModelsFromXmlSchema".equals(command)))
		{
			String target = String.join("/", segments.subList(3, segments.size()));
			String schema;
			try
			{
				schema = params.containsKey("url") ? read(params.get("url")) : body(exchange);
			}
			catch (IOException | IllegalArgumentException e)
			{
				return Answer.error(400, "Cannot read the schema: " + e.getMessage(), null);
			}
			return genModels(command.endsWith("JsonSchema"), schema, packageDir, target.isEmpty() ? CODE_FOLDER : target,
				params.getOrDefault("defaultModelName", MODEL_FOLDER));
		}
		if (get && ("genJavaInvokeCode".equals(command) || "genGroovyInvokeCode".equals(command)))
		{
			return invokeCode(command.equals("genJavaInvokeCode"), packageDir, serviceType, params.get("name"),
				exchange.getRequestHeaders().getFirst("Host"));
		}
		return Answer.error(404, "No such command: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
			null);
	}

	private static Answer compileGloovy(String script)
	{
		GloovyCompiler.Problem problem = GloovyCompiler.compile(script);
		if (problem == null)
		{
			return Answer.ok("Compiled", List.of());
		}
		Map<String, Object> payload = new LinkedHashMap<>();
		payload.put("lineNumber", problem.line());
		payload.put("startCol", problem.startColumn());
		payload.put("endCol", problem.endColumn());
		return Answer.error(412, problem.message(), payload);
	}

	private static Answer genModels(boolean json, String schema, Path packageDir, String target, String defaultModelName)
		throws IOException
	{
		Path modelDir = packageDir.resolve(target).normalize().resolve(MODEL_FOLDER);
		if (!modelDir.startsWith(packageDir.resolve(CODE_FOLDER)))
		{
			return Answer.error(400, "The target " + target + " is not in the code folder of package "
				+ packageDir.getFileName(), null);
		}
		if (defaultModelName.isBlank() || !Path.of(defaultModelName).getFileName().toString().equals(defaultModelName))
		{
			return Answer.error(400, "Invalid model name: " + defaultModelName, null);
		}
		List<String> warnings = new ArrayList<>();
		List<GloopModel> models;
		try
		{
			models = json ? List.of(JsonSchemaModels.generate(schema, defaultModelName, warnings))
				: XmlSchemaModels.generate(schema, warnings);
		}
		catch (IOException | IllegalArgumentException e)
		{
			return Answer.error(400, "Invalid " + (json ? "JSON" : "XML") + " schema: " + e.getMessage(), null);
		}
		if (models.isEmpty())
		{
			Answer answer = Answer.error(400, "The schema defines no model", null);
			answer.json().put("logMessages", warnings);
			return answer;
		}
		Files.createDirectories(modelDir);
		List<String> names = new ArrayList<>();
		for (GloopModel model : models)
		{
			Files.writeString(modelDir.resolve(model.getName() + ".model"), model.marshall(), StandardCharsets.UTF_8);
			names.add(model.getName());
		}
		return Answer.ok("Generated " + models.size() + " Gloop model(s) in " + packageDir.getFileName() + "/"
			+ packageDir.relativize(modelDir).toString().replace('\\', '/') + ": " + String.join(", ", names), warnings);
	}

	private static Answer invokeCode(boolean java, Path packageDir, String serviceType, String name, String host)
	{
		if (name == null || name.isBlank())
		{
			return Answer.error(400, "No service name", null);
		}
		Path service = packageDir.resolve(CODE_FOLDER).resolve(name.replace('.', '/') + "." + serviceType).normalize();
		if (!service.startsWith(packageDir.resolve(CODE_FOLDER)) || !Files.isRegularFile(service))
		{
			return Answer.error(404, "No " + serviceType + " service " + name + " in package " + packageDir.getFileName(),
				null);
		}
		String serviceUrl = "http://" + host + "/invoke/" + packageDir.getFileName() + "/" + serviceType + "/" + name;
		return Answer.ok(InvokeCode.generate(java, name, serviceUrl), List.of());
	}

	/**
	 * Reads a schema from a file: URL, or an http(s) URL on the loopback address: the stand-in calls no other host
	 */
	private static String read(String url) throws IOException
	{
		URI uri = URI.create(url);
		if ("file".equals(uri.getScheme()))
		{
			return Files.readString(Path.of(uri), StandardCharsets.UTF_8);
		}
		if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && isLoopback(uri.getHost()))
		{
			HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
			try
			{
				HttpResponse<String> response = client.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30)).build(),
					HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
				if (response.statusCode() != 200)
				{
					throw new IOException("HTTP " + response.statusCode() + " from " + url);
				}
				return response.body();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted reading " + url, e);
			}
		}
		throw new IllegalArgumentException("The stand-in reads schemas only from file: and loopback URLs, not " + url);
	}

	private static boolean isLoopback(String host)
	{
		if (host == null)
		{
			return false;
		}
		if ("localhost".equalsIgnoreCase(host))
		{
			return true;
		}
		// Only IP literals are looked at, so no name is resolved
		if (host.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") || host.startsWith("["))
		{
			try
			{
				return InetAddress.getByName(host).isLoopbackAddress();
			}
			catch (IOException e)
			{
				return false;
			}
		}
		return false;
	}

	private static String body(HttpExchange exchange) throws IOException
	{
		try (InputStream input = exchange.getRequestBody())
		{
			return new String(input.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static Map<String, String> params(String rawQuery)
	{
		Map<String, String> params = new LinkedHashMap<>();
		if (rawQuery != null)
		{
			for (String pair : rawQuery.split("&"))
			{
				int equals = pair.indexOf('=');
				if (!pair.isEmpty())
				{
					params.put(decode(equals < 0 ? pair : pair.substring(0, equals)),
						equals < 0 ? "" : decode(pair.substring(equals + 1)));
				}
			}
		}
		return params;
	}

	/**
	 * Percent-decoding; a '+' stays a '+'
	 */
	private static String decode(String value)
	{
		return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
}
