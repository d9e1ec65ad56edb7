/*
 * Paints the connector lines of a two-tree mapper on an SWT canvas. Each line is drawn in three
 * pieces (start segment, connecting edge, end segment), and each piece has its own public pass
 * that subclasses fill in through the abstract draw methods. Every pass sorts lines into selected,
 * expanded and collapsed groups and paints selected lines last, so they sit on top. Line style
 * shows state: dashed for collapsed, solid for expanded, and other dash patterns for disabled
 * lines. Colors and width come from setColors and setLineWidth and are shared by all passes, so
 * both must be called before drawing.
 */
package io.toro.coder.gloop.ui.mapper;

import io.toro.coder.ui.util.FontUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.Util;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.ScrollBar;

public abstract class AbstractMapperLineRenderer implements MapperLineRenderer {
	protected Color lineColor;
	protected Color selectedLineColor;
	protected Color collapsedLineColor;
	/**
	 * Used only by drawDraggedLines, as the color for validation message text.
	 */
	private Color validationMessageColor;

	/**
	 * Base stroke width; selected lines are drawn with this value plus one.
	 */
	protected int lineWidth;

	@Override
	public void setColors(Color lineColor, Color selectedLineColor, Color collapsedLineColor, Color validationMessageColor) {
		this.lineColor = lineColor;
		this.selectedLineColor = selectedLineColor;
		this.collapsedLineColor = collapsedLineColor;
		this.validationMessageColor = validationMessageColor;
	}

	@Override
	public void setLineWidth(int lineWidth) {
		this.lineWidth = lineWidth;
	}

	@Override
	public void drawLineStarts(Collection<MapperLine> lines, TreeViewer tree, GC gc, List<Object> selectedLineElements) {
		// The GC keeps its state between calls, so width and antialiasing are set here first;
		// later steps change only the color, style and, for selected lines, the width.
		gc.setLineWidth(lineWidth);
		gc.setAntialias(SWT.ON);
		// Only the width of the tree's bounds is used, and it is passed to every drawLineStart
		// call.
		Rectangle treeBounds = tree.getTree().getBounds();

		List<MapperLine> visibleLines = new ArrayList<>();
		List<MapperLine> selectedLines = new ArrayList<>();
		List<MapperLine> disabledLines = new ArrayList<>();

		// First, draw the collapsed (dashed) lines
		gc.setForeground(this.collapsedLineColor);
		gc.setLineStyle(SWT.LINE_DASH);
		for (MapperLine line: lines) {
			// Selection is checked first, so a selected line never falls into another group. An
			// expanded line goes to visibleLines whether or not it is enabled. Collapsed disabled
			// lines are set aside, and collapsed enabled lines are drawn right away with the dash
			// style already set.
			if (selectedLineElements.contains(line.lineElement)) {
				selectedLines.add(line);
			} else if (!line.collapsed) {
				visibleLines.add(line);
			} else if (!line.enabled){
				disabledLines.add(line);
			} else {
				drawLineStart(line, gc, treeBounds.width);
			}
		}

		// Collapsed disabled lines keep the collapsed color but switch to dash-dot.
		if (!disabledLines.isEmpty()) {
			gc.setLineStyle(SWT.LINE_DASHDOT);
			for (MapperLine line: disabledLines) {
				drawLineStart(line, gc, treeBounds.width);
			}
		}

		if (!visibleLines.isEmpty()) {
			// The list is reused for expanded disabled lines. It is cleared because it still holds
			// the collapsed disabled lines drawn above.
			disabledLines.clear();
			gc.setForeground(this.lineColor);
			gc.setLineStyle(SWT.LINE_SOLID);
			for (MapperLine line: visibleLines) {
				if (!line.enabled) {
					disabledLines.add(line);
				} else {
					drawLineStart(line, gc, treeBounds.width);
				}
			}
			if (!disabledLines.isEmpty()) {
				gc.setLineStyle(SWT.LINE_DOT);
				for (MapperLine line: disabledLines) {
					drawLineStart(line, gc, treeBounds.width);
				}
			}
		}

		// Now, draw the selected lines, if any
		if (!selectedLines.isEmpty()) {
			gc.setLineWidth(lineWidth + 1); // Make selected line(s) slightly wider
			gc.setForeground(this.selectedLineColor);
			for (MapperLine selectedLine: selectedLines) {
				// For selected lines, enabled expanded is solid, disabled expanded is dotted,
				// enabled collapsed is dashed, and disabled collapsed is dash-dot-dot.
				if (!selectedLine.collapsed) {
					gc.setLineStyle(selectedLine.enabled ? SWT.LINE_SOLID : SWT.LINE_DOT);
				} else {
					gc.setLineStyle(selectedLine.enabled ? SWT.LINE_DASH : SWT.LINE_DASHDOTDOT);
				}
				drawLineStart(selectedLine, gc, treeBounds.width);
			}
		}
	}

	@Override
	public void drawLineEnds(Collection<MapperLine> lines, TreeViewer tree, GC gc, List<Object> selectedLineElements) {
		gc.setLineWidth(lineWidth);
		gc.setAntialias(SWT.ON);

		List<MapperLine> visibleLines = new ArrayList<>();
		List<MapperLine> selectedLines = new ArrayList<>();
		List<MapperLine> disabledLines = new ArrayList<>();

		// First, draw the collapsed (dashed) lines
		gc.setForeground(this.collapsedLineColor);
		// The background is set to the same color so that any fill drawLineEnd makes with the GC
		// matches the stroke. Every color change below sets both colors.
		gc.setBackground(this.collapsedLineColor);
		gc.setLineStyle(SWT.LINE_DASH);
		// Uses the same grouping and drawing order as drawLineStarts.
		for (MapperLine line: lines) {
			if (selectedLineElements.contains(line.lineElement)) {
				selectedLines.add(line);
			} else if (!line.collapsed) {
				visibleLines.add(line);
			} else if (!line.enabled) {
				disabledLines.add(line);
			} else {
				drawLineEnd(line, gc);
			}
		}

		if (!disabledLines.isEmpty()) {
			gc.setLineStyle(SWT.LINE_DASHDOT);
			for (MapperLine line: disabledLines) {
				drawLineEnd(line, gc);
			}
		}

		if (!visibleLines.isEmpty()) {
			disabledLines.clear();
			gc.setForeground(this.lineColor);
			gc.setBackground(this.lineColor);
			gc.setLineStyle(SWT.LINE_SOLID);
			for (MapperLine line: visibleLines) {
				if (!line.enabled) {
					disabledLines.add(line);
				} else {
					drawLineEnd(line, gc);
				}
			}
			if (!disabledLines.isEmpty()) {
				gc.setLineStyle(SWT.LINE_DOT);
				for (MapperLine line: disabledLines) {
					drawLineEnd(line, gc);
				}
			}
		}

		// Now, draw the selected lines, if any
		if (!selectedLines.isEmpty()) {
			gc.setLineWidth(lineWidth + 1); // Make selected line(s) slightly wider
			gc.setForeground(this.selectedLineColor);
			gc.setBackground(this.selectedLineColor);
			for (MapperLine selectedLine: selectedLines) {
				if (!selectedLine.collapsed) {
					gc.setLineStyle(selectedLine.enabled ? SWT.LINE_SOLID : SWT.LINE_DOT);
				} else {
					gc.setLineStyle(selectedLine.enabled ? SWT.LINE_DASH : SWT.LINE_DASHDOTDOT);
				}
				drawLineEnd(selectedLine, gc);
			}
		}
	}

	@Override
	public void drawLineEdges(Collection<MapperLine> lines, TreeViewer inputTree, TreeViewer outputTree, Canvas canvas, GC gc, List<Object> selectedLineElements) {
		gc.setAntialias(SWT.ON);
		Rectangle inputTreeBounds = inputTree.getTree().getBounds();
		Rectangle outputTreeBounds = outputTree.getTree().getBounds();
		Rectangle canvasBounds = canvas.getBounds();

		// These values are the y of each tree's vertical scroll bar track, from
		// getVScrollBarThumbBounds, or 0 when that bar is missing or hidden.
		int inputScrollY = getVScrollBarThumbBounds(inputTree).y;
		int outputScrollY = getVScrollBarThumbBounds(outputTree).y;
		// This is the offset that turns item coordinates into canvas coordinates. For example, a
		// canvas 500 high with an input tree 460 high gives yLeft = 40.
		int yLeft = canvasBounds.height - inputTreeBounds.height;
		int yRight = canvasBounds.height - outputTreeBounds.height;

		// Clipping starts at yLeft, so no edge is painted in the band above the input tree's
		// offset.
		gc.setClipping(0, yLeft, canvasBounds.width, canvasBounds.height);
		gc.setLineWidth(lineWidth);

		List<MapperLine> visibleLines = new ArrayList<>();
		List<MapperLine> selectedLines = new ArrayList<>();
		List<MapperLine> disabledLines = new ArrayList<>();

		// First, draw the collapsed (dashed) lines
		gc.setForeground(this.collapsedLineColor);
		gc.setBackground(this.collapsedLineColor);
		gc.setLineStyle(SWT.LINE_DASH);
		// Uses the same grouping as the other passes, so edges stack in the same order as starts
		// and ends.
		for (MapperLine line: lines) {
			if (selectedLineElements.contains(line.lineElement)) {
				selectedLines.add(line);
			} else if (!line.collapsed) {
				visibleLines.add(line);
			} else if (!line.enabled) {
				disabledLines.add(line);
			} else {
				drawLineEdge(line, gc, inputTreeBounds, outputTreeBounds, canvasBounds, yLeft, yRight, inputScrollY, outputScrollY);
			}
		}

		if (!disabledLines.isEmpty()) {
			gc.setLineStyle(SWT.LINE_DASHDOT);
			for (MapperLine line: disabledLines) {
				drawLineEdge(line, gc, inputTreeBounds, outputTreeBounds, canvasBounds, yLeft, yRight, inputScrollY, outputScrollY);
			}
		}

		if (!visibleLines.isEmpty()) {
			disabledLines.clear();
			gc.setForeground(this.lineColor);
			gc.setBackground(this.lineColor);
			gc.setLineStyle(SWT.LINE_SOLID);
			for (MapperLine line: visibleLines) {
				if (!line.enabled) {
					disabledLines.add(line);
				} else {
					drawLineEdge(line, gc, inputTreeBounds, outputTreeBounds, canvasBounds, yLeft, yRight, inputScrollY, outputScrollY);
				}
			}
			if (!disabledLines.isEmpty()) {
				gc.setLineStyle(SWT.LINE_DOT);
				for (MapperLine line: disabledLines) {
					drawLineEdge(line, gc, inputTreeBounds, outputTreeBounds, canvasBounds, yLeft, yRight, inputScrollY, outputScrollY);
				}
			}
		}

		// Now, draw the selected lines, if any
		if (!selectedLines.isEmpty()) {
			gc.setLineWidth(lineWidth + 1); // Make selected line(s) slightly wider
			gc.setForeground(this.selectedLineColor);
			gc.setBackground(this.selectedLineColor);
			for (MapperLine selectedLine: selectedLines) {
				if (!selectedLine.collapsed) {
					gc.setLineStyle(selectedLine.enabled ? SWT.LINE_SOLID : SWT.LINE_DOT);
				} else {
					gc.setLineStyle(selectedLine.enabled ? SWT.LINE_DASH : SWT.LINE_DASHDOTDOT);
				}
				drawLineEdge(selectedLine, gc, inputTreeBounds, outputTreeBounds, canvasBounds, yLeft, yRight, inputScrollY, outputScrollY);
			}
		}
	}

	@Override
	public void drawDraggedLines(List<MapperLine> lines, TreeViewer inputTree, TreeViewer outputTree, Canvas canvas, GC gc, Point mousePos) {
		gc.setAntialias(SWT.ON);
		Rectangle inputTreeBounds = inputTree.getTree().getBounds();
		Rectangle outputTreeBounds = outputTree.getTree().getBounds();
		Rectangle canvasBounds = canvas.getBounds();

		int inputScrollY = getVScrollBarThumbBounds(inputTree).y;
		int outputScrollY = getVScrollBarThumbBounds(outputTree).y;
		int yLeft = canvasBounds.height - inputTreeBounds.height;
		int yRight = canvasBounds.height - outputTreeBounds.height;

		gc.setClipping(0, yLeft, canvasBounds.width, canvasBounds.height);
		gc.setLineWidth(lineWidth);
		gc.setForeground(this.lineColor);
		gc.setBackground(this.lineColor);
		gc.setLineStyle(SWT.LINE_SOLID);
		// Lines without a validation message are drawn first, in the normal line color.
		lines.stream().filter(line -> line.validationMessage == null).forEach(line -> drawDraggedLine(line, gc, inputTreeBounds, outputTreeBounds, canvasBounds, yLeft, yRight, inputScrollY, outputScrollY, mousePos));

		// Lines with a message are drawn in the collapsed color. The line style is still solid
		// from above.
		gc.setForeground(this.collapsedLineColor);
		gc.setBackground(this.collapsedLineColor);
		lines.stream().filter(line -> line.validationMessage != null).forEach(line -> drawDraggedLine(line, gc, inputTreeBounds, outputTreeBounds, canvasBounds, yLeft, yRight, inputScrollY, outputScrollY, mousePos));

		// The text is drawn after all lines so that no line covers it. The dialog font is set
		// before drawValidationMessage reads the font metrics.
		gc.setForeground(this.validationMessageColor);
		gc.setFont(JFaceResources.getDialogFont());
		for (MapperLine line: lines) {
			if (line.validationMessage != null) {
				drawValidationMessage(line, gc, canvasBounds, yLeft, yRight);
			}
		}
	}

	/** Draws the start portion of a mapper line */
	protected abstract void drawLineStart(MapperLine mapperLine, GC gc, int treeWidth);

	/** Draws the ending portion of a mapper line */
	protected abstract void drawLineEnd(MapperLine mapperLine, GC gc);

	/** Draws the line connecting the start and end portions of a mapper line. */
	protected abstract void drawLineEdge(MapperLine mapperLine, GC gc, Rectangle inputTreeBounds, Rectangle outputTreeBounds, Rectangle canvasBounds, int yLeft, int yRight, int inputScrollY, int outputScrollY);

	/** Draws a dragged mapper line. The other end of the line is connected to the mouse location. */
	protected abstract void drawDraggedLine(MapperLine mapperLine, GC gc, Rectangle inputTreeBounds, Rectangle outputTreeBounds, Rectangle canvasBounds, int yLeft, int yRight, int inputScrollY, int outputScrollY, Point mousePos);

	/** Draws the validation message for the mapper line on the mapper canvas, if any. */
	protected void drawValidationMessage(MapperLine mapperLine, GC gc, Rectangle canvasBounds, int yLeftOffset, int yRightOffset) {
		// This is a 4-pixel left inset, used when the message belongs to the input side.
		int x = 4;
		int y = 0;
		int fontHeight = gc.getFontMetrics().getHeight();

		// The input item is used if it exists. The formula simplifies to item center + offset -
		// fontHeight/2, so the text is vertically centered on the item. For example, y 20, height
		// 18, offset 40 and font 14 give 20 - 9 + 18 + 40 - 7 = 62, whose center, 69, matches the
		// item center 29 + 40.
		if (mapperLine.inputItem != null) {
			Rectangle inputBounds = mapperLine.inputItem.getBounds();
			int inputHeight = inputBounds.height;
			y = (inputBounds.y - (inputHeight / 2)) + inputHeight + yLeftOffset - fontHeight/2;
		} else if (mapperLine.outputItem != null) {
			int width = FontUtil.getWidth(gc, mapperLine.validationMessage);
			Rectangle outputBounds = mapperLine.outputItem.getBounds();
			int outputHeight = outputBounds.height;
			x = canvasBounds.width - width - 4;
			y = (outputBounds.y - (outputHeight / 2)) + outputHeight + yRightOffset - fontHeight/2;
		}
		// The true argument draws the text with a transparent background, so the lines behind it
		// stay visible.
		gc.drawString(mapperLine.validationMessage, x, y, true);
	}

	/**
	 * Returns the scroll bar's getThumbTrackBounds, with a negative y clamped to 0 and, on
	 * Windows, reduced by the tree's trim height. With no bar, or a hidden one, it returns an
	 * empty rectangle so y is 0.
	 */
	private Rectangle getVScrollBarThumbBounds(TreeViewer treeViewer) {
		ScrollBar vScrollBar = treeViewer.getTree().getVerticalBar();
		if (vScrollBar != null && vScrollBar.getVisible()) {
			Rectangle thumbTrackBounds = vScrollBar.getThumbTrackBounds();
			if (thumbTrackBounds.y < 0) {
				thumbTrackBounds.y = 0;
			}

			if (Util.isWindows()) {
				Rectangle trim = treeViewer.getTree().computeTrim(0, 0, 0, 0);
				thumbTrackBounds.y -= trim.height;
			}

			return thumbTrackBounds;
		}
		return new Rectangle(0, 0, 0, 0);
	}
}
