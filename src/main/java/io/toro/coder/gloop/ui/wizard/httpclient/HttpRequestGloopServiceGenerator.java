package io.toro.coder.gloop.ui.wizard.httpclient;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.auth.AbstractAuth.AuthType;
import io.toro.coder.httpclient.request.auth.BasicAuth;
import io.toro.coder.httpclient.request.auth.IntegrateSessionAuth;
import io.toro.coder.httpclient.request.auth.OAuth1;
import io.toro.coder.httpclient.request.body.AbstractHttpBody.BodyType;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.request.pair.NameValuePair.PairType;
import io.toro.coder.httpclient.request.pair.NameValuePair.ValueType;
import io.toro.gloop.object.property.GloopInteger;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopString;
import io.toro.gloop.service.GloopService;
import io.toro.gloop.service.step.gloovy.GloovyStep;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Makes a Gloop service that sends an HTTP request: each enabled parameter, header, cookie, form field, the text
 * body, the file path of a binary body and each authorization value is an input string whose default is the request's
 * value, and a Gloovy step sends the request with them (java.net.http) and sets the outputs responseCode and
 * responseBody. OAuth 1.0 requests are signed with HMAC-SHA1 at each call.
 */
public final class HttpRequestGloopServiceGenerator
{
	public static final String RESPONSE_CODE = "responseCode"; //$NON-NLS-1$
	public static final String RESPONSE_BODY = "responseBody"; //$NON-NLS-1$

	/** Headers the Java HTTP client sets itself and refuses */
	private static final Set<String> RESTRICTED_HEADERS = Set.of("connection", "content-length", "expect", "host", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		"upgrade"); //$NON-NLS-1$
	/**
	 * An input name equal to one of these gets the suffix Value, so it can be used as a variable
	 * in the script.
	 */
	private static final Set<String> GROOVY_KEYWORDS = Set.of("abstract", "as", "assert", "boolean", "break", "byte", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		"case", "catch", "char", "class", "const", "continue", "def", "default", "do", "double", "else", "enum", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
		"extends", "false", "final", "finally", "float", "for", "goto", "if", "implements", "import", "in", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
		"instanceof", "int", "interface", "long", "native", "new", "null", "package", "private", "protected", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
		"public", "return", "short", "static", "strictfp", "super", "switch", "synchronized", "this", "threadsafe", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
		"throw", "throws", "trait", "transient", "true", "try", "var", "void", "volatile", "while", "yield", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
		"record", "sealed", "permits", "non"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private final HttpRequest request;
	private final GloopModel input = new GloopModel("input"); //$NON-NLS-1$
	/**
	 * The output names are taken from the start, so an input named responseCode becomes
	 * responseCode2 and does not clash with the output the script sets.
	 */
	private final Set<String> usedNames = new HashSet<>(Set.of(RESPONSE_CODE, RESPONSE_BODY));
	private final StringBuilder script = new StringBuilder();

	private HttpRequestGloopServiceGenerator(HttpRequest request)
	{
		this.request = request;
	}

	/**
	 * @param name the name of the service
	 * @return a service sending the request
	 */
	public static GloopService generate(String name, HttpRequest request)
	{
		return new HttpRequestGloopServiceGenerator(request).generate(name);
	}

	private GloopService generate(String name)
	{
		String url = request.getUrl() == null ? "" : request.getUrl().trim(); //$NON-NLS-1$
		List<NameValuePair> queryParameters = enabled(request.getParameters(), PairType.QUERY);
		int queryStart = url.indexOf('?');
		// The enabled query parameters replace the URL's own query; without any, the URL's query
		// is sent as it is.
		if (queryStart >= 0 && !queryParameters.isEmpty())
		{
			// the parameters list the query of the URL
			url = url.substring(0, queryStart);
		}

		// _enc turns form encoding into percent-encoding, as OAuth 1.0 signing needs: "a b*~"
		// becomes a+b*%7E from URLEncoder, then a%20b%2A~. Null encodes as empty.
		line("def _enc = { value -> java.net.URLEncoder.encode(value == null ? '' : String.valueOf(value), 'UTF-8')" //$NON-NLS-1$
			+ ".replace('+', '%20').replace('*', '%2A').replace('%7E', '~') }"); //$NON-NLS-1$
		line("def _url = " + literal(url)); //$NON-NLS-1$
		for (NameValuePair pair : enabled(request.getParameters(), PairType.PATH))
		{
			// Each {name} in the URL is replaced by the encoded value: /users/{id} with id "a b"
			// gives /users/a%20b.
			line("_url = _url.replace(" + literal("{" + pair.getName() + "}") + ", _enc(" + input(pair) + "))"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
		line("def _query = []"); //$NON-NLS-1$
		queryParameters.forEach(pair -> line("_query << [" + literal(pair.getName()) + ", " + input(pair) + "]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		line("def _headers = []"); //$NON-NLS-1$
		BodyType bodyType = request.getBodyType();
		for (NameValuePair pair : enabled(request.getHeaders(), PairType.HEADER))
		{
			String header = pair.getName().trim().toLowerCase(Locale.ROOT);
			// Form bodies set their own Content-Type, the multipart one carrying the boundary, so
			// the request's is dropped.
			boolean formContentType = "content-type".equals(header) //$NON-NLS-1$
				&& (bodyType == BodyType.FORM_DATA || bodyType == BodyType.FORM_URLENCODED);
			if (!RESTRICTED_HEADERS.contains(header) && !formContentType)
			{
				line("_headers << [" + literal(pair.getName().trim()) + ", " + input(pair) + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		List<NameValuePair> cookies = enabled(request.getCookies(), PairType.COOKIE);
		if (!cookies.isEmpty())
		{
			line("def _cookies = []"); //$NON-NLS-1$
			// All cookies go in one header, null values as empty: a=1; b=
			cookies.forEach(pair -> line("_cookies << " + literal(pair.getName() + "=") + " + (" + input(pair) + " ?: '')")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			line("_headers << ['Cookie', _cookies.join('; ')]"); //$NON-NLS-1$
		}
		writeBody(bodyType);
		// Taken before the query parameters are appended: the OAuth 1.0 base URL has no query, and
		// those parameters are signed from _query instead.
		line("def _signedUrl = _url"); //$NON-NLS-1$
		line("if (_query) _url += (_url.contains('?') ? '&' : '?') + _query.collect { _enc(it[0]) + '=' + _enc(it[1]) }.join('&')"); //$NON-NLS-1$
		// After the body and query, since OAuth 1.0 signs _query and _form; before the builder,
		// since it adds to _headers.
		writeAuth();
		line("def _builder = java.net.http.HttpRequest.newBuilder(java.net.URI.create(_url))"); //$NON-NLS-1$
		line("_headers.each { _builder.header(it[0], it[1] == null ? '' : String.valueOf(it[1])) }"); //$NON-NLS-1$
		// Every branch of writeBody defines _body, which this line needs.
		line("_builder.method(" + literal(request.getHttpMethod().name()) + ", _body)"); //$NON-NLS-1$ //$NON-NLS-2$
		line("def _response = java.net.http.HttpClient.newBuilder().followRedirects(java.net.http.HttpClient.Redirect.NORMAL).build()" //$NON-NLS-1$
			+ ".send(_builder.build(), java.net.http.HttpResponse.BodyHandlers.ofString())"); //$NON-NLS-1$
		// These names must match the output properties made below.
		line(RESPONSE_CODE + " = _response.statusCode()"); //$NON-NLS-1$
		line(RESPONSE_BODY + " = _response.body()"); //$NON-NLS-1$

		GloopService service = new GloopService(name);
		service.setComments("Sends " + request.getHttpMethod() + " " + request.getUrl()); //$NON-NLS-1$ //$NON-NLS-2$
		service.setInput(input);
		GloopModel output = new GloopModel("output"); //$NON-NLS-1$
		GloopInteger responseCode = new GloopInteger(RESPONSE_CODE);
		responseCode.setComments("HTTP status code of the response"); //$NON-NLS-1$
		output.addChild(responseCode);
		GloopString responseBody = new GloopString(RESPONSE_BODY);
		responseBody.setComments("Body of the response"); //$NON-NLS-1$
		output.addChild(responseBody);
		service.setOutput(output);

		GloovyStep step = new GloovyStep();
		step.setComments("Send the HTTP request"); //$NON-NLS-1$
		step.setGloovyScript(script.toString());
		service.children().add(step);
		return service;
	}

	private void writeBody(BodyType bodyType)
	{
		switch (bodyType)
		{
			case RAW_TEXT ->
			{
				// A Content-Type among the request's headers wins over the one of the raw text
				// type.
				if (!hasHeader("Content-Type")) //$NON-NLS-1$
				{
					line("_headers << ['Content-Type', " + literal(request.getRawTextBody().getType().getContentType()) + "]"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				String body = input("requestBody", request.getRawTextBody().getRawText(), "Body of the request"); //$NON-NLS-1$ //$NON-NLS-2$
				line("def _body = java.net.http.HttpRequest.BodyPublishers.ofString(" + body + " == null ? '' : String.valueOf(" //$NON-NLS-1$ //$NON-NLS-2$
					+ body + "))"); //$NON-NLS-1$
			}
			case FORM_URLENCODED ->
			{
				// _form is also read by OAuth 1.0 signing, so it must keep this name.
				line("def _form = []"); //$NON-NLS-1$
				enabled(request.getFormUrlEncodedBody().getData(), PairType.FORM)
					.forEach(pair -> line("_form << [" + literal(pair.getName()) + ", " + input(pair) + "]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				line("_headers << ['Content-Type', 'application/x-www-form-urlencoded']"); //$NON-NLS-1$
				line("def _body = java.net.http.HttpRequest.BodyPublishers.ofString(_form.collect { _enc(it[0]) + '=' + _enc(it[1]) }.join('&'))"); //$NON-NLS-1$
			}
			case FORM_DATA ->
			{
				// A new random boundary at each call.
				line("def _boundary = 'gloop' + java.util.UUID.randomUUID().toString().replace('-', '')"); //$NON-NLS-1$
				line("def _out = new ByteArrayOutputStream()"); //$NON-NLS-1$
				for (NameValuePair pair : enabled(request.getFormDataBody().getData(), PairType.FORM))
				{
					// Quotes in the name would end the quoted field name, so they become %22
					// before escaping for the Groovy literal.
					String name = pair.getName().replace("\"", "%22"); //$NON-NLS-1$ //$NON-NLS-2$
					String value = input(pair);
					if (pair.getValueType() == ValueType.FILE)
					{
						// A file part is left out when its path is null or empty.
						line("if (" + value + ") {"); //$NON-NLS-1$ //$NON-NLS-2$
						line("    def _file = java.nio.file.Paths.get(String.valueOf(" + value + "))"); //$NON-NLS-1$ //$NON-NLS-2$
						line("    _out << ('--' + _boundary + '\\r\\nContent-Disposition: form-data; name=\"" + escape(name) //$NON-NLS-1$
							+ "\"; filename=\"' + _file.fileName + '\"\\r\\nContent-Type: application/octet-stream\\r\\n\\r\\n').getBytes('UTF-8')"); //$NON-NLS-1$
						line("    _out << java.nio.file.Files.readAllBytes(_file)"); //$NON-NLS-1$
						line("    _out << '\\r\\n'.getBytes('UTF-8')"); //$NON-NLS-1$
						line("}"); //$NON-NLS-1$
					}
					else
					{
						line("_out << ('--' + _boundary + '\\r\\nContent-Disposition: form-data; name=\"" + escape(name) //$NON-NLS-1$
							+ "\"\\r\\n\\r\\n' + (" + value + " == null ? '' : String.valueOf(" + value + ")) + '\\r\\n').getBytes('UTF-8')"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
				}
				line("_out << ('--' + _boundary + '--\\r\\n').getBytes('UTF-8')"); //$NON-NLS-1$
				line("_headers << ['Content-Type', 'multipart/form-data; boundary=' + _boundary]"); //$NON-NLS-1$
				line("def _body = java.net.http.HttpRequest.BodyPublishers.ofByteArray(_out.toByteArray())"); //$NON-NLS-1$
			}
			case BINARY ->
			{
				if (!hasHeader("Content-Type")) //$NON-NLS-1$
				{
					line("_headers << ['Content-Type', 'application/octet-stream']"); //$NON-NLS-1$
				}
				String path = input("filePath", request.getBinaryBody().getFilePath(), "Path of the file sent as body"); //$NON-NLS-1$ //$NON-NLS-2$
				line("def _body = java.net.http.HttpRequest.BodyPublishers.ofFile(java.nio.file.Paths.get(String.valueOf(" + path //$NON-NLS-1$
					+ ")))"); //$NON-NLS-1$
			}
			default -> line("def _body = java.net.http.HttpRequest.BodyPublishers.noBody()"); //$NON-NLS-1$
		}
	}

	private void writeAuth()
	{
		AuthType authType = request.getAuthType();
		// When the request already carries the header the auth would write, the header loop has
		// kept it and no auth input is made. NONE skips the check and writes nothing.
		if (authType != AuthType.NONE && hasHeader(authType == AuthType.INTEGRATE_SESSION ? IntegrateSessionAuth.HEADER : "Authorization")) //$NON-NLS-1$
		{
			// the request sets it itself
			return;
		}
		switch (authType)
		{
			case BASIC_AUTH ->
			{
				BasicAuth auth = request.getBasicAuth();
				String username = input("username", auth.getUsername(), "User name of basic authorization"); //$NON-NLS-1$ //$NON-NLS-2$
				String password = input("password", auth.getPassword(), "Password of basic authorization"); //$NON-NLS-1$ //$NON-NLS-2$
				// Null parts read as empty: user a and password b give Basic YTpi.
				line("_headers << ['Authorization', 'Basic ' + ((" + username + " ?: '') + ':' + (" + password //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ " ?: '')).getBytes('UTF-8').encodeBase64().toString()]"); //$NON-NLS-1$
			}
			case OAUTH2 ->
			{
				String token = input("accessToken", request.getOAuth2().getAccessToken(), "OAuth 2.0 access token"); //$NON-NLS-1$ //$NON-NLS-2$
				line("_headers << ['Authorization', 'Bearer ' + (" + token + " ?: '')]"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			case INTEGRATE_SESSION ->
			{
				String sessionId = input("sessionId", request.getIntegrateSessionAuth().getSessionId(), //$NON-NLS-1$
					"Session ID of the Integrate instance"); //$NON-NLS-1$
				// A null session ID is sent as an empty header value.
				line("_headers << [" + literal(IntegrateSessionAuth.HEADER) + ", " + sessionId + "]"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			case OAUTH1 -> writeOAuth1(request.getOAuth1());
			default ->
			{
			}
		}
	}

	/**
	 * Signs at each call: the base string is METHOD&enc(base URL)&enc(sorted parameters), keyed by
	 * enc(consumer secret)&enc(token secret).
	 */
	private void writeOAuth1(OAuth1 auth)
	{
		String consumerKey = input("consumerKey", auth.getConsumerKey(), "OAuth 1.0 consumer key"); //$NON-NLS-1$ //$NON-NLS-2$
		String consumerSecret = input("consumerSecret", auth.getConsumerSecret(), "OAuth 1.0 consumer secret"); //$NON-NLS-1$ //$NON-NLS-2$
		String accessToken = input("accessToken", auth.getAccessToken(), "OAuth 1.0 access token"); //$NON-NLS-1$ //$NON-NLS-2$
		String tokenSecret = input("tokenSecret", auth.getTokenSecret(), "OAuth 1.0 token secret"); //$NON-NLS-1$ //$NON-NLS-2$
		String nonce = input("nonce", auth.getNonce(), "OAuth 1.0 nonce; generated if empty"); //$NON-NLS-1$ //$NON-NLS-2$
		String version = input("version", auth.getVersion(), "OAuth 1.0 version"); //$NON-NLS-1$ //$NON-NLS-2$
		String realm = input("realm", auth.getRealm(), "OAuth 1.0 realm"); //$NON-NLS-1$ //$NON-NLS-2$
		// An empty nonce or version falls back to a random nonce and 1.0; the timestamp is in
		// seconds since the epoch.
		line("def _oauth = [oauth_consumer_key: " + consumerKey + " ?: '', oauth_nonce: " + nonce //$NON-NLS-1$ //$NON-NLS-2$
			+ " ?: java.util.UUID.randomUUID().toString().replace('-', ''), oauth_signature_method: 'HMAC-SHA1', " //$NON-NLS-1$
			+ "oauth_timestamp: String.valueOf(System.currentTimeMillis().intdiv(1000)), oauth_version: " + version //$NON-NLS-1$
			+ " ?: '1.0']"); //$NON-NLS-1$
		// oauth_token is signed and sent only when an access token is given.
		line("if (" + accessToken + ") _oauth.oauth_token = " + accessToken); //$NON-NLS-1$ //$NON-NLS-2$
		// Query parameters and, for URL-encoded forms, form fields are signed with the oauth_
		// parameters; multipart fields are not.
		line("def _signed = _query + " + (request.getBodyType() == BodyType.FORM_URLENCODED ? "_form" : "[]") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			+ " + _oauth.collect { k, v -> [k, v] }"); //$NON-NLS-1$
		// Sorted by encoded name, then encoded value, so duplicate names order by value.
		line("def _normalized = _signed.collect { [_enc(it[0]), _enc(it[1])] }.sort { a, b -> a[0] <=> b[0] ?: a[1] <=> b[1] }" //$NON-NLS-1$
			+ ".collect { it[0] + '=' + it[1] }.join('&')"); //$NON-NLS-1$
		line("def _baseUri = java.net.URI.create(_signedUrl)"); //$NON-NLS-1$
		// Scheme and authority lowercased, path kept, query dropped; an empty path becomes /.
		line("def _baseUrl = _baseUri.scheme.toLowerCase() + '://' + _baseUri.rawAuthority.toLowerCase() + (_baseUri.rawPath ?: '/')"); //$NON-NLS-1$
		line("def _mac = javax.crypto.Mac.getInstance('HmacSHA1')"); //$NON-NLS-1$
		line("_mac.init(new javax.crypto.spec.SecretKeySpec((_enc(" + consumerSecret + ") + '&' + _enc(" + tokenSecret //$NON-NLS-1$ //$NON-NLS-2$
			+ ")).getBytes('UTF-8'), 'HmacSHA1'))"); //$NON-NLS-1$
		// The signature is added after signing, so it is sent but not part of what is signed.
		line("_oauth.oauth_signature = _mac.doFinal((" + literal(request.getHttpMethod().name() + "&") //$NON-NLS-1$ //$NON-NLS-2$
			+ " + _enc(_baseUrl) + '&' + _enc(_normalized)).getBytes('UTF-8')).encodeBase64().toString()"); //$NON-NLS-1$
		// The realm, when given, is quoted as it is and not signed; the other values are encoded.
		line("_headers << ['Authorization', 'OAuth ' + (" + realm + " ? 'realm=\"' + " + realm //$NON-NLS-1$ //$NON-NLS-2$
			+ " + '\", ' : '') + _oauth.collect { k, v -> k + '=\"' + _enc(v) + '\"' }.join(', ')]"); //$NON-NLS-1$
	}

	private boolean hasHeader(String name)
	{
		return enabled(request.getHeaders(), PairType.HEADER).stream()
			.anyMatch(pair -> name.equalsIgnoreCase(pair.getName().trim()));
	}

	private static List<NameValuePair> enabled(List<NameValuePair> pairs, PairType type)
	{
		return pairs.stream()
			.filter(pair -> pair.isEnabled() && pair.getPairType() == type && pair.getName() != null
				&& !pair.getName().isBlank())
			.collect(Collectors.toList());
	}

	/**
	 * Adds the input of a pair
	 *
	 * @return the name of the input
	 */
	private String input(NameValuePair pair)
	{
		// Without a description: type QUERY with name page gives Query page; a FORM file pair
		// named avatar gives Form file path avatar.
		String description = pair.getDescription() != null && !pair.getDescription().isBlank() ? pair.getDescription()
			: pair.getPairType().name().charAt(0) + pair.getPairType().name().substring(1).toLowerCase(Locale.ROOT) + " " //$NON-NLS-1$
				+ (pair.getValueType() == ValueType.FILE ? "file path " : "") + pair.getName(); //$NON-NLS-1$ //$NON-NLS-2$
		return input(pair.getName(), pair.getValue(), description);
	}

	/**
	 * Adds an input string of a name unique among the inputs, made a Groovy identifier
	 *
	 * @return the name of the input
	 */
	private String input(String name, String defaultValue, String comments)
	{
		// Examples: content-type becomes content_type, 1st becomes p1st, _x becomes p_x since _ is
		// no letter, class becomes classValue, and a second id becomes id2.
		String identifier = name.trim().replaceAll("[^A-Za-z0-9_$]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
		if (identifier.isEmpty() || !Character.isLetter(identifier.charAt(0)))
		{
			identifier = "p" + identifier; //$NON-NLS-1$
		}
		if (GROOVY_KEYWORDS.contains(identifier))
		{
			identifier += "Value"; //$NON-NLS-1$
		}
		String unique = identifier;
		// add fails while the name is taken, so suffixes count up from 2.
		for (int i = 2; !usedNames.add(unique); i++)
		{
			unique = identifier + i;
		}
		GloopString property = new GloopString(unique);
		property.setDefaultValue(defaultValue);
		property.setComments(comments);
		input.addChild(property);
		return unique;
	}

	private void line(String line)
	{
		script.append(line).append('\n');
	}

	private static String literal(String text)
	{
		return "'" + escape(text == null ? "" : text) + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * @return the text escaped for a single-quoted Groovy string
	 */
	private static String escape(String text)
	{
		// Backslashes go first so the backslashes added for quotes and line breaks are not
		// doubled: it's becomes it\'s.
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}
}
