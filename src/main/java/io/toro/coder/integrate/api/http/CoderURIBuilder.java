package io.toro.coder.integrate.api.http;

import io.toro.coder.integrate.api.IntegrateInstance;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds URIs on a base (an instance's server, or any URI): path segments and query parameters are added
 * percent-encoded, so a segment keeps characters such as '{', '#' or '?' as data. A path of several segments
 * ("code/api") adds each of them.
 */
public final class CoderURIBuilder
{
	/**
	 * Path of the Coder HTTP API on an Integrate server
	 */
	public static final String CODER_API_PATH = "coder-api"; //$NON-NLS-1$

	/**
	 * '/', '?' and '#' are not in the set, so they are encoded: segment "a?b" becomes "a%3Fb".
	 */
	private static final String PATH_CHARS = "-._~!$&'()*+,;=:@"; //$NON-NLS-1$
	/**
	 * '&', '=', '+' and '#' are not in the set, so names and values cannot split a parameter:
	 * "a&b=c" becomes "a%26b%3Dc", and '+' becomes %2B, not a space.
	 */
	private static final String QUERY_CHARS = "-._~!$'()*,;:@/?"; //$NON-NLS-1$
	private static final char[] HEX = "0123456789ABCDEF".toCharArray(); //$NON-NLS-1$

	private String base = ""; //$NON-NLS-1$
	private final List<String> segments = new ArrayList<>();
	private final List<String> query = new ArrayList<>();

	private CoderURIBuilder()
	{
	}

	public static CoderURIBuilder make()
	{
		return new CoderURIBuilder();
	}

	/**
	 * Sets the base the path is added to
	 */
	public CoderURIBuilder fromURI(URI uri)
	{
		String value = uri.toString();
		base = value.endsWith("/") ? value.substring(0, value.length() - 1) : value; //$NON-NLS-1$
		return this;
	}

	/**
	 * Sets the base to the instance's server
	 */
	public CoderURIBuilder instance(IntegrateInstance instance)
	{
		// URI.create throws IllegalArgumentException on a malformed base URL.
		return fromURI(URI.create(instance.getBaseUrl() == null ? "" : instance.getBaseUrl().trim())); //$NON-NLS-1$
	}

	/**
	 * Adds the path of the Coder HTTP API
	 */
	public CoderURIBuilder withCoderApi()
	{
		return path(CODER_API_PATH);
	}

	/**
	 * Adds the segments of a path; empty segments are skipped
	 */
	public CoderURIBuilder path(String path)
	{
		if (path != null)
		{
			// Leading, doubled and trailing slashes give empty parts, which are skipped:
			// "/code//api/" adds "code" and "api".
			for (String segment : path.split("/")) //$NON-NLS-1$
			{
				if (!segment.isEmpty())
				{
					segments.add(encode(segment, PATH_CHARS));
				}
			}
		}
		return this;
	}

	public CoderURIBuilder paths(String... paths)
	{
		for (String path : paths)
		{
			path(path);
		}
		return this;
	}

	/**
	 * Adds a query parameter; a null value is added as empty
	 */
	public CoderURIBuilder param(String name, String value)
	{
		query.add(encode(name, QUERY_CHARS) + '=' + encode(value == null ? "" : value, QUERY_CHARS)); //$NON-NLS-1$
		return this;
	}

	/**
	 * @throws IllegalArgumentException if the base is not a valid URI
	 */
	public URI build()
	{
		StringBuilder uri = new StringBuilder(base);
		for (String segment : segments)
		{
			uri.append('/').append(segment);
		}
		if (!query.isEmpty())
		{
			uri.append('?').append(String.join("&", query)); //$NON-NLS-1$
		}
		// Reads the current state, so it can be called again after more segments or parameters are
		// added.
		return URI.create(uri.toString());
	}

	private static String encode(String value, String allowed)
	{
		StringBuilder encoded = new StringBuilder();
		for (byte b : value.getBytes(StandardCharsets.UTF_8))
		{
			// b & 0xFF gives the byte as 0–255, so every byte of a non-ASCII character is at or
			// above 0x80 and encoded: "é" becomes "%C3%A9".
			char c = (char) (b & 0xFF);
			if (c < 0x80 && (Character.isLetterOrDigit(c) || allowed.indexOf(c) >= 0))
			{
				encoded.append(c);
			}
			else
			{
				// Both nibbles are masked, so a negative byte still gives two hex digits, e.g.
				// 0xC3 gives "C3".
				encoded.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
			}
		}
		return encoded.toString();
	}
}
