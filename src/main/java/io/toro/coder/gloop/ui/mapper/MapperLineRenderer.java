/*
 * Defines how mapper lines are painted onto an SWT graphics context. Colors and line width are set
 * through setters. The draw methods take the lines with the input and output tree viewers to paint
 * start markers, end markers, connecting edges on a canvas, and lines still being dragged toward a
 * point.
 */
package io.toro.coder.gloop.ui.mapper;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;

public interface MapperLineRenderer {

	void setColors(Color lineColor, Color lineStartColor, Color lineEndColor, Color draggedLineColor);

	void setLineWidth(int lineWidth);

	void drawLineStarts(Collection<MapperLine> lines, TreeViewer inputTreeViewer, GC gc,
			List<Object> itemsBeingOverriden);

	void drawLineEnds(Collection<MapperLine> lines, TreeViewer output, GC gc, List<Object> itemsBeingOverriden);

	void drawLineEdges(Collection<MapperLine> lines, TreeViewer inputTreeViewer, TreeViewer output, Canvas lineCanvas,
			GC gc, List<Object> itemsBeingOverriden);

	void drawDraggedLines(List<MapperLine> draggedLines, TreeViewer inputTreeViewer, TreeViewer output,
			Canvas lineCanvas, GC gc, Point p);
}
