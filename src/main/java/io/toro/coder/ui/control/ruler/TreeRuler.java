package io.toro.coder.ui.control.ruler;

import io.toro.coder.ui.CoderUIPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A ruler beside a tree that shows, level with each visible row, what its {@link RulerColumn}s give for the
 * row's element, e.g. line numbers and breakpoints. It lies left of the tree in a composite laid out by
 * {@link #createLayout()}; it follows the scrolling, expanding and collapsing of the tree, and shows the tool
 * tip of the column under the mouse.
 */
public class TreeRuler extends Canvas
{
	private static final String COLOR_BACKGROUND = "CODER_COLOR_RULER_BG";

	private final List<RulerColumn> columns = new ArrayList<>();
	private final Listener treeListener = this::handleTreeEvent;
	private TreeViewer treeViewer;
	private int width;

	/**
	 * @param parent the composite that holds the ruler and, right of it, the tree
	 */
	public TreeRuler(Composite parent)
	{
		// NO_FOCUS keeps clicks on the ruler from taking the focus; DOUBLE_BUFFERED avoids flicker
		// on the frequent redraws.
		super(parent, SWT.DOUBLE_BUFFERED | SWT.NO_FOCUS);
		Color background = CoderUIPlugin.getColor(COLOR_BACKGROUND);
		// Without a colour under this key the canvas keeps its default background.
		if (background != null)
		{
			setBackground(background);
		}
		addListener(SWT.Paint, this::paint);
		addListener(SWT.MouseMove, this::updateToolTip);
		addListener(SWT.MouseHover, this::updateToolTip);
		// Removes the listeners from the tree, so it stops calling into a disposed ruler.
		addListener(SWT.Dispose, e -> unhookTree());
	}

	/**
	 * @return a layout for the parent composite: two columns, the ruler and the tree, without margins or spacing
	 */
	public Layout createLayout()
	{
		// GridLayout places children in creation order, so the ruler must be made before the tree
		// to fall in the left column.
		return GridLayoutFactory.fillDefaults().numColumns(2).spacing(0, 0).create();
	}

	/**
	 * @param treeViewer the viewer of the tree the ruler is beside
	 */
	public void setTree(TreeViewer treeViewer)
	{
		// Drops the listeners of any earlier tree, so calling this again does not leave them
		// hooked twice.
		unhookTree();
		this.treeViewer = treeViewer;
		Tree tree = treeViewer.getTree();
		// Each of these events can move or change the rows shown, so each one redraws the ruler.
		for (int type : new int[] { SWT.Paint, SWT.Resize, SWT.Expand, SWT.Collapse, SWT.MouseWheel })
		{
			tree.addListener(type, treeListener);
		}
		addScrollBarListener(tree.getVerticalBar());
		updateRulers();
	}

	public void setRulerColumns(RulerColumn[] columns)
	{
		this.columns.clear();
		this.columns.addAll(Arrays.asList(columns));
		updateRulers();
	}

	public void addRulerColumn(RulerColumn column)
	{
		columns.add(column);
		updateRulers();
	}

	/**
	 * Measures the columns again, lays out the parent if the width changed, and redraws the ruler
	 */
	public void updateRulers()
	{
		if (isDisposed())
		{
			return;
		}
		// Negative widths count as 0, e.g. widths 30, -5 and 16 give 46, as in paint() and
		// updateToolTip().
		int newWidth = columns.stream().mapToInt(RulerColumn::getWidth).map(w -> Math.max(w, 0)).sum();
		if (newWidth != width)
		{
			width = newWidth;
			// layout(true) drops cached sizes, so the parent asks computeSize again and the ruler
			// column takes the new width.
			getParent().layout(true);
		}
		redraw();
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed)
	{
		// Asks for the sum of the column widths and no height; a given hint wins in either
		// direction.
		return new Point(wHint == SWT.DEFAULT ? width : wHint, hHint == SWT.DEFAULT ? 0 : hHint);
	}

	private void handleTreeEvent(Event e)
	{
		if (e.type == SWT.Expand || e.type == SWT.Collapse)
		{
			// The tree shows the new rows after the event
			getDisplay().asyncExec(this::updateRulers);
		}
		else if (!isDisposed())
		{
			redraw();
		}
	}

	private void addScrollBarListener(ScrollBar scrollBar)
	{
		if (scrollBar != null)
		{
			scrollBar.addListener(SWT.Selection, treeListener);
		}
	}

	private void unhookTree()
	{
		// Calls on a disposed tree would throw SWTException, so its listeners are only removed
		// while it exists.
		if (treeViewer != null && !treeViewer.getTree().isDisposed())
		{
			Tree tree = treeViewer.getTree();
			for (int type : new int[] { SWT.Paint, SWT.Resize, SWT.Expand, SWT.Collapse, SWT.MouseWheel })
			{
				tree.removeListener(type, treeListener);
			}
			if (tree.getVerticalBar() != null)
			{
				tree.getVerticalBar().removeListener(SWT.Selection, treeListener);
			}
		}
		// Cleared even when the tree is disposed, so paint() then draws nothing.
		treeViewer = null;
	}

	private void paint(Event e)
	{
		if (treeViewer == null || treeViewer.getTree().isDisposed())
		{
			return;
		}
		GC gc = e.gc;
		for (Row row : visibleRows())
		{
			int x = 0;
			for (RulerColumn column : columns)
			{
				int columnWidth = column.getWidth();
				// A column of width 0 or less takes no space; the next column starts at the same
				// x.
				if (columnWidth <= 0)
				{
					continue;
				}
				paintCell(gc, column, row, x, columnWidth);
				x += columnWidth;
			}
		}
	}

	private void paintCell(GC gc, RulerColumn column, Row row, int x, int columnWidth)
	{
		// A row whose item has no element yet is left blank.
		Object element = row.item.getData();
		if (element == null)
		{
			return;
		}
		if (column instanceof IColorProvider)
		{
			Color background = ((IColorProvider)column).getBackground(element);
			if (background != null)
			{
				gc.setBackground(background);
				// Filled before the image and text, so they are drawn on top.
				gc.fillRectangle(x, row.y, columnWidth, row.height);
			}
		}
		Image image = column.getImage(element);
		if (image != null)
		{
			Rectangle bounds = image.getBounds();
			// Centred vertically, e.g. a 16 pixel high image in an 18 pixel row is drawn 1 pixel
			// below the row's top.
			gc.drawImage(image, align(column, x, columnWidth, bounds.width), row.y + (row.height - bounds.height) / 2);
		}
		String text = column.getText(element);
		if (text != null)
		{
			Font font = column.getFont();
			// One GC serves all cells of a paint, so font and foreground are set for each text
			// rather than carried over.
			gc.setFont(font == null ? getFont() : font);
			Color foreground = column instanceof IColorProvider ? ((IColorProvider)column).getForeground(element)
				: null;
			gc.setForeground(foreground == null ? getForeground() : foreground);
			Point extent = gc.textExtent(text);
			// true draws the text transparently, so the background filled above shows through.
			gc.drawText(text, align(column, x, columnWidth, extent.x), row.y + (row.height - extent.y) / 2, true);
		}
	}

	private static int align(RulerColumn column, int x, int columnWidth, int contentWidth)
	{
		switch (column.getAlignment())
		{
			case SWT.RIGHT:
				// Keeps 1 pixel from the right edge, e.g. text 20 wide in a column 30 wide at x 16
				// starts at 25.
				return x + columnWidth - contentWidth - 1;
			case SWT.CENTER:
				return x + (columnWidth - contentWidth) / 2;
			default:
				return x + 1;
		}
	}

	private void updateToolTip(Event e)
	{
		String toolTip = null;
		int x = 0;
		RulerColumn hovered = null;
		for (RulerColumn column : columns)
		{
			// Same widths as paint(), so the hit test matches what is drawn.
			int columnWidth = Math.max(column.getWidth(), 0);
			if (e.x >= x && e.x < x + columnWidth)
			{
				hovered = column;
				break;
			}
			x += columnWidth;
		}
		if (hovered != null && treeViewer != null && !treeViewer.getTree().isDisposed())
		{
			for (Row row : visibleRows())
			{
				if (e.y >= row.y && e.y < row.y + row.height)
				{
					Object element = row.item.getData();
					toolTip = element == null ? null : hovered.getToolTipText(element);
					break;
				}
			}
		}
		// Set only when it differs, so moving within one cell does not set the same tip again.
		if (toolTip == null ? getToolTipText() != null : !toolTip.equals(getToolTipText()))
		{
			setToolTipText(toolTip);
		}
	}

	// The rows of the tree shown now, from the top, with their y in the coordinates of the ruler
	private List<Row> visibleRows()
	{
		Tree tree = treeViewer.getTree();
		List<Row> rows = new ArrayList<>();
		int treeHeight = tree.getClientArea().height;
		// Turns y in the tree into y in the ruler, e.g. a tree 3 pixels lower than the ruler gives
		// offset 3.
		int offset = toControl(tree.toDisplay(0, 0)).y;
		// From the first row, not tree.getTopItem(): on GTK that is the item last revealed while the tree did not scroll
		for (TreeItem item = tree.getItemCount() == 0 ? null : tree.getItem(0); item != null; item = nextVisible(item))
		{
			Rectangle bounds = item.getBounds();
			// Rows from the bottom of the client area on end the walk; rows scrolled out above,
			// with y + height <= 0, are passed over.
			if (bounds.y >= treeHeight)
			{
				break;
			}
			if (bounds.y + bounds.height > 0)
			{
				rows.add(new Row(item, bounds.y + offset, bounds.height));
			}
		}
		return rows;
	}

	private static TreeItem nextVisible(TreeItem item)
	{
		// Depth first: an expanded item with children goes on to its first child, else to the next
		// sibling of it or of its nearest ancestor that has one.
		if (item.getExpanded() && item.getItemCount() > 0)
		{
			return item.getItem(0);
		}
		for (TreeItem current = item; current != null; current = current.getParentItem())
		{
			TreeItem parent = current.getParentItem();
			// Top-level items are indexed in the tree, the others in their parent item.
			int index = parent == null ? current.getParent().indexOf(current) : parent.indexOf(current);
			int count = parent == null ? current.getParent().getItemCount() : parent.getItemCount();
			if (index + 1 < count)
			{
				return parent == null ? current.getParent().getItem(index + 1) : parent.getItem(index + 1);
			}
		}
		// Past the last visible row of the tree.
		return null;
	}

	private record Row(TreeItem item, int y, int height)
	{
	}
}
