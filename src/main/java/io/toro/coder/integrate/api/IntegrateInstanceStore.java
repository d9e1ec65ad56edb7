package io.toro.coder.integrate.api;

import io.toro.coder.filesystem.resources.CoderResourceUtil;

import java.util.Optional;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;

/**
 * Which Integrate instance serves a workspace project: every project with packages (see {@link CoderResourceUtil})
 * is an instance. Where its server is and how to sign in comes from a setting, read at each look-up: the system
 * property of the key if set, else the preference of the key in the io.toro.coder.gloop.ui preference node (instance,
 * configuration or default scope), else the default. An OSGi service.
 */
public class IntegrateInstanceStore
{
	/**
	 * Key of the base URL of the instances' server
	 */
	public static final String URL_SETTING = "io.toro.coder.integrate.url"; //$NON-NLS-1$
	public static final String USERNAME_SETTING = "io.toro.coder.integrate.username"; //$NON-NLS-1$
	public static final String PASSWORD_SETTING = "io.toro.coder.integrate.password"; //$NON-NLS-1$
	public static final String DEFAULT_URL = "http://127.0.0.1:8080"; //$NON-NLS-1$

	private static final String PREFERENCE_NODE = "io.toro.coder.gloop.ui"; //$NON-NLS-1$

	/**
	 * @return the instance of the project of that name, if the project is an Integrate instance
	 */
	public Optional<IntegrateInstance> getInstanceByName(String name)
	{
		// A name that is not a single path segment, e.g. one holding '/', cannot name a project,
		// so it is turned down before the workspace is asked.
		if (name == null || name.isEmpty() || !Path.ROOT.isValidSegment(name))
		{
			return Optional.empty();
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!CoderResourceUtil.isIntegrateInstanceProject(project))
		{
			return Optional.empty();
		}
		// Settings are read at each call, so a changed system property or preference applies to
		// the next look-up. Every instance gets the same URL and credentials.
		return Optional.of(new IntegrateInstance(name, getSetting(URL_SETTING, DEFAULT_URL),
			getSetting(USERNAME_SETTING, null), getSetting(PASSWORD_SETTING, null)));
	}

	/**
	 * @param location a workspace path, e.g. /instance/package/code/api/Pet.model
	 * @return the instance whose project holds the path
	 */
	public Optional<IntegrateInstance> getInstanceByLocation(String location)
	{
		if (location == null)
		{
			return Optional.empty();
		}
		IPath path = new Path(location);
		// A relative location is read as a workspace path, so "dev/pkg" and "/dev/pkg" find the
		// same instance.
		return getInstanceByName(CoderResourceUtil.getInstanceName(path.makeAbsolute()));
	}

	private static String getSetting(String key, String defaultValue)
	{
		String value = System.getProperty(key);
		// A blank system property does not count, so it cannot hide a preference with an empty
		// value; values are trimmed.
		if (value != null && !value.isBlank())
		{
			return value.trim();
		}
		IPreferencesService preferences = Platform.getPreferencesService();
		// Without a preferences service only the system property and the default apply.
		if (preferences != null)
		{
			value = preferences.getString(PREFERENCE_NODE, key, null, null);
		}
		return value != null && !value.isBlank() ? value.trim() : defaultValue;
	}
}
