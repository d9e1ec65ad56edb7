package io.toro.coder.ui.databind;

/**
 * Decides whether a change of a model element refreshes it in a viewer; it may refresh other elements itself.
 */
public interface RefreshAdvisor
{
	/**
	 * @param element the model element that changed
	 * @param propertyName the property that changed, or {@value io.toro.coder.core.databind.model.PropertyObservable#CHANGED}
	 *        when the provider follows any change
	 * @return whether the element is refreshed
	 */
	boolean shouldRefresh(Object element, String propertyName);
}
