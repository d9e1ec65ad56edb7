package io.toro.coder.ui.navigator.filter;

import org.eclipse.ui.navigator.CommonViewer;

/**
 * Decides whether an element of the {@link io.toro.coder.ui.navigator.CoderNavigator} matches the text searched,
 * besides its label; contributed with the extension point
 * {@value io.toro.coder.ui.navigator.CoderNavigator#TEXT_SEARCH_FILTERS_POINT} ({@code <filter class="..."/>}).
 */
public interface TextSearchFilter
{
	/**
	 * @param searchText the text searched, in lower case
	 * @return whether element, a child of parentElement, matches searchText
	 */
	boolean filter(CommonViewer viewer, String searchText, Object parentElement, Object element);
}
