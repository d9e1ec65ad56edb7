package io.toro.coder.ui.contentassist;

import java.util.Objects;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Lets a {@link ContentAssistAdapter} work on a tree viewer: the target of the proposals is the first selected element,
 * the popup opens under the selected row, and applied proposals select the elements they made. Subclasses refine the
 * target and the selection.
 */
public class TreeViewerContentAssistControlAdapter
{
	private final TreeViewer viewer;

	public TreeViewerContentAssistControlAdapter(TreeViewer viewer)
	{
		this.viewer = Objects.requireNonNull(viewer, "null viewer"); //$NON-NLS-1$
	}

	public TreeViewer getViewer()
	{
		return viewer;
	}

	public Control getControl()
	{
		return viewer.getControl();
	}

	public ISelection getSelection()
	{
		return viewer.getSelection();
	}

	/**
	 * @return the element proposals apply to: the first selected one, null if none is
	 */
	public Object getTarget()
	{
		return viewer.getStructuredSelection().getFirstElement();
	}

	/**
	 * Selects and reveals the elements of selection
	 */
	public void setSelection(ISelection selection)
	{
		viewer.setSelection(selection, true);
	}

	/**
	 * @return where, in display coordinates, the popup opens: under the first selected row, or at the top of the tree
	 */
	public Point getPopupLocation()
	{
		Tree tree = viewer.getTree();
		TreeItem[] selected = tree.getSelection();
		if (selected.length > 0)
		{
			Rectangle bounds = selected[0].getBounds();
			Rectangle clientArea = tree.getClientArea();
			// The row's bottom edge is clamped into the client area, so a row scrolled out of view
			// still opens the popup inside the tree. For example, with a client area at y 0 and
			// height 200 and a row at y 190 and height 20, y becomes 200 rather than 210.
			int y = Math.max(clientArea.y, Math.min(bounds.y + bounds.height, clientArea.y + clientArea.height));
			// A tree scrolled to the right gives the row a negative x, so the popup starts no
			// further left than the tree's left edge.
			return tree.toDisplay(Math.max(bounds.x, 0), y);
		}
		Rectangle clientArea = tree.getClientArea();
		return tree.toDisplay(clientArea.x, clientArea.y);
	}
}
