package io.toro.coder.core.inject;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Look-up of OSGi services
 */
public final class CoderServiceUtil
{
	private CoderServiceUtil()
	{
	}

	/**
	 * @return the highest ranked OSGi service registered under type, or null if there is none
	 */
	public static <T> T getBundleService(Class<T> type)
	{
		// The context of this class's bundle is tried first, then that of the bundle of type;
		// outside OSGi or with no started bundle the result is null.
		BundleContext context = getContext(CoderServiceUtil.class);
		if (context == null)
		{
			context = getContext(type);
		}
		if (context == null)
		{
			return null;
		}
		ServiceReference<T> reference = context.getServiceReference(type);
		// getService can still return null when the service went away after the reference was
		// taken.
		return reference != null ? context.getService(reference) : null;
	}

	private static BundleContext getContext(Class<?> type)
	{
		Bundle bundle = FrameworkUtil.getBundle(type);
		return bundle != null ? bundle.getBundleContext() : null;
	}
}
