package io.toro.coder.httpclient.ui.request;

import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.request.pair.NameValuePair.PairType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the requests of the HTTP client.
 */
public final class HttpRequestUtil
{
	/**
	 * Matches a name in braces with no brace or slash inside: {id} in /pets/{id} matches, {a/b}
	 * does not.
	 */
	private static final Pattern PATH_PARAMETER = Pattern.compile("\\{([^{}/]+)\\}"); //$NON-NLS-1$

	private HttpRequestUtil()
	{
	}

	/**
	 * @param path a URL or path with placeholders, e.g. /pets/{id}
	 * @return a path parameter of empty value for each placeholder, in order, once per name
	 */
	public static List<NameValuePair> getPathParameters(String path)
	{
		// The LinkedHashSet keeps first-seen order and drops repeats, so /a/{x}/b/{x} gives one x.
		Set<String> names = new LinkedHashSet<>();
		// A null path gives an empty list.
		if (path != null)
		{
			Matcher matcher = PATH_PARAMETER.matcher(path);
			while (matcher.find())
			{
				// Names are trimmed, so { id } and {id} give the same parameter.
				names.add(matcher.group(1).trim());
			}
		}
		List<NameValuePair> parameters = new ArrayList<>();
		names.forEach(name -> parameters.add(new NameValuePair(name, "", PairType.PATH))); //$NON-NLS-1$
		return parameters;
	}
}
