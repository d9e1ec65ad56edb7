package io.toro.coder.ui.quickfix;

import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.graphics.Point;

/**
 * What an editor tells quick fixes of the elements it shows, got with {@code editor.getAdapter(QuickFixAdapter.class)}:
 * the problem markers of an element and where to show the quick fix menu.
 */
public interface QuickFixAdapter
{
	/**
	 * @return the problem markers of target, empty if it has none
	 */
	List<IMarker> getMarkers(Object target);

	/**
	 * @return where, in display coordinates, to show the quick fixes of target; null for the default location
	 */
	Point getInsertionPoint(Object target);
}
