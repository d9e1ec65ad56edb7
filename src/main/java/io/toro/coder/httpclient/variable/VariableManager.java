package io.toro.coder.httpclient.variable;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces the variables in the texts of HTTP requests. A variable is written [[instance.property]]: a property of
 * the Integrate instance of that name, one of activeUser (the user it is signed in as), baseUrl and name. An OSGi
 * service.
 */
public class VariableManager
{
	/**
	 * The group is what lies between [[ and ]] with no brackets inside, minus the blanks around
	 * it: "[[ dev.baseUrl ]]" gives "dev.baseUrl". The reluctant +? lets the trailing \s* take
	 * those blanks.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\[\\[\\s*([^\\[\\]]+?)\\s*\\]\\]"); //$NON-NLS-1$

	private IntegrateInstanceStore instanceStore;

	/**
	 * @param context where the text is, for the error
	 * @return the text with each variable replaced by its value; null for null
	 * @throws VariableNotFoundException if a variable has no value
	 */
	public String replaceVariables(VariableContext context, String text) throws VariableNotFoundException
	{
		if (text == null)
		{
			return null;
		}
		Matcher matcher = VARIABLE.matcher(text);
		StringBuilder result = new StringBuilder();
		while (matcher.find())
		{
			String variable = matcher.group(1);
			// The first variable without a value ends the replacement; no part-replaced text is
			// returned.
			String value = resolve(variable).orElseThrow(() -> new VariableNotFoundException(variable, context));
			// quoteReplacement keeps '$' and '\' in a value as text, which appendReplacement would
			// otherwise read as group references.
			matcher.appendReplacement(result, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	private Optional<String> resolve(String variable)
	{
		// Splits at the last dot, so an instance name may hold dots: "a.b.name" is property "name"
		// of instance "a.b". No dot, or a leading dot, gives no instance name.
		int dot = variable.lastIndexOf('.');
		if (dot <= 0 || instanceStore == null)
		{
			return Optional.empty();
		}
		String property = variable.substring(dot + 1);
		// An unknown property, or an instance without a user for activeUser, maps to null, which
		// map turns into empty, so it is reported as not found.
		return instanceStore.getInstanceByName(variable.substring(0, dot))
			.map(instance -> instanceProperty(instance, property));
	}

	private static String instanceProperty(IntegrateInstance instance, String property)
	{
		return switch (property)
		{
			case "activeUser" -> instance.getUsername(); //$NON-NLS-1$
			case "baseUrl" -> instance.getBaseUrl(); //$NON-NLS-1$
			case "name" -> instance.getName(); //$NON-NLS-1$
			default -> null;
		};
	}
}
