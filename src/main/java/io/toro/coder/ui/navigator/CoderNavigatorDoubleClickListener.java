package io.toro.coder.ui.navigator;

import org.eclipse.jface.viewers.ITreeSelection;

/**
 * Told when an element of the {@link CoderNavigator} is double-clicked; contributed with the extension point
 * {@value CoderNavigator#DOUBLE_CLICK_LISTENERS_POINT} ({@code <listener class="..."/>}).
 */
public interface CoderNavigatorDoubleClickListener
{
	/**
	 * @param selection the selection double-clicked
	 * @param target its first element
	 */
	void doubleClick(CoderNavigator navigator, ITreeSelection selection, Object target);
}
