package io.toro.coder.ui.databind;

import io.toro.coder.core.databind.model.ModelPropertyChangeEvent;
import io.toro.coder.core.databind.model.PropertyObservable;

import java.util.Set;

/**
 * Tells which changes of a model the providers of a viewer follow: those of given properties, or any change when
 * the properties hold {@value PropertyObservable#CHANGED}, as their refresh advisor permits.
 */
final class ModelChangeFilter
{
	private final Set<String> properties;
	private RefreshAdvisor refreshAdvisor;

	ModelChangeFilter(Set<String> properties)
	{
		// Copied, so later changes to the set given do not change what is followed; Set.copyOf
		// rejects null elements.
		this.properties = Set.copyOf(properties);
	}

	void setRefreshAdvisor(RefreshAdvisor refreshAdvisor)
	{
		this.refreshAdvisor = refreshAdvisor;
	}

	/**
	 * @return whether the source of e is to be refreshed
	 */
	boolean shouldRefresh(ModelPropertyChangeEvent e)
	{
		String propertyName = e.getSourcePropertyName();
		if (!properties.contains(propertyName))
		{
			if (!properties.contains(PropertyObservable.CHANGED))
			{
				return false;
			}
			// Other properties reach the advisor under the name CHANGED.
			propertyName = PropertyObservable.CHANGED;
		}
		// With no advisor every followed change refreshes.
		return refreshAdvisor == null || refreshAdvisor.shouldRefresh(e.getSource(), propertyName);
	}
}
