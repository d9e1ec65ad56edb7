package io.toro.coder.ui.control.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Keeps the only column of a tree as wide as the visible area of the tree.
 */
public final class SingleTreeColumnLayout
{
	private SingleTreeColumnLayout()
	{
	}

	/**
	 * Makes column fill the width of its tree whenever the tree or the composite holding it is resized, or the
	 * tree's vertical scroll bar shows or hides
	 *
	 * @param composite the composite that holds the tree, whose layout is kept
	 */
	public static void layout(TreeColumn column, Composite composite)
	{
		Tree tree = column.getParent();
		Listener fit = e -> {
			if (!column.isDisposed() && !tree.isDisposed())
			{
				int width = tree.getClientArea().width;
				// A zero width, as before the tree has a size, is skipped so the column keeps its
				// width.
				if (width > 0 && column.getWidth() != width)
				{
					column.setWidth(width);
				}
			}
		};
		composite.addListener(SWT.Resize, fit);
		tree.addListener(SWT.Resize, fit);
		// The tree changes its rows only after Expand or Collapse, so fitting is queued to run
		// afterwards on the UI thread.
		tree.addListener(SWT.Expand, e -> tree.getDisplay().asyncExec(() -> fit.handleEvent(null)));
		tree.addListener(SWT.Collapse, e -> tree.getDisplay().asyncExec(() -> fit.handleEvent(null)));
		if (tree.getVerticalBar() != null)
		{
			tree.getVerticalBar().addListener(SWT.Show, fit);
			tree.getVerticalBar().addListener(SWT.Hide, fit);
		}
		// Fits once now, before any event arrives; fit does not read its event, so null is passed.
		fit.handleEvent(null);
	}
}
