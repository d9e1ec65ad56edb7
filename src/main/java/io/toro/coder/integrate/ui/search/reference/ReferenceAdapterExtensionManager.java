package io.toro.coder.integrate.ui.search.reference;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;

/**
 * The {@link ReferenceAdapter}s contributed to the extension point {@value #EXTENSION_POINT} (elements
 * &lt;referenceAdapter class="..."/&gt;). An OSGi service (declarative services component).
 */
public class ReferenceAdapterExtensionManager
{
	public static final String EXTENSION_POINT = "io.toro.coder.integrate.ui.referenceAdapters"; //$NON-NLS-1$

	private List<ReferenceAdapter> adapters;

	/**
	 * @return the adapters, created when first asked for
	 */
	public synchronized List<ReferenceAdapter> getAdapters()
	{
		// Built once under the lock, so concurrent first calls load the extensions only once.
		// Contributions added to the registry later are not seen.
		if (adapters == null)
		{
			adapters = new ArrayList<>();
			for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor(EXTENSION_POINT))
			{
				try
				{
					// A class that is not a ReferenceAdapter is skipped silently. One that fails
					// to load is logged and skipped, so one bad contribution does not drop the
					// rest.
					if (element.createExecutableExtension("class") instanceof ReferenceAdapter adapter) //$NON-NLS-1$
					{
						adapters.add(adapter);
					}
				}
				catch (CoreException e)
				{
					ILog.of(ReferenceAdapterExtensionManager.class).log(e.getStatus());
				}
			}
		}
		// The live list, shared by all callers.
		return adapters;
	}
}
