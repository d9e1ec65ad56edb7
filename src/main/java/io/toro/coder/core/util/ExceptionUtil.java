package io.toro.coder.core.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Turns exceptions into statuses for logging and error dialogs
 */
public final class ExceptionUtil
{
	private static final String DEFAULT_PLUGIN_ID = "io.toro.coder.core"; //$NON-NLS-1$

	private ExceptionUtil()
	{
	}

	/**
	 * @return an error status whose children are the lines of the stack trace of e and its causes, so that
	 *         error dialogs show them as details
	 */
	public static MultiStatus createMultiStatus(String message, Throwable e)
	{
		String pluginId = getPluginId();
		MultiStatus status = new MultiStatus(pluginId, 0, message, e);
		// Identity set of the causes already listed, so a cycle of causes ends the loop instead of
		// repeating forever.
		Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		String prefix = ""; //$NON-NLS-1$
		for (Throwable t = e; t != null && seen.add(t); t = t.getCause())
		{
			status.add(new Status(IStatus.ERROR, pluginId, prefix + t));
			for (StackTraceElement element : t.getStackTrace())
			{
				status.add(new Status(IStatus.ERROR, pluginId, "\tat " + element)); //$NON-NLS-1$
			}
			prefix = "Caused by: "; //$NON-NLS-1$
		}
		// With no exception the loop adds no child, so the message becomes the only detail line.
		if (e == null)
		{
			status.add(new Status(IStatus.ERROR, pluginId, message));
		}
		return status;
	}

	/**
	 * @return an error status with message and exception e
	 */
	public static IStatus toStatus(String message, Throwable e)
	{
		return new Status(IStatus.ERROR, getPluginId(), message, e);
	}

	private static String getPluginId()
	{
		Bundle bundle = FrameworkUtil.getBundle(ExceptionUtil.class);
		// Outside an OSGi framework there is no bundle, so the fixed id is used.
		return bundle != null ? bundle.getSymbolicName() : DEFAULT_PLUGIN_ID;
	}
}
