/*
 * Label provider contract with two ways to decorate an element: adding overlays to an image
 * descriptor builder, or painting directly on a graphics context within given bounds.
 */
package io.toro.coder.gloop.ui;

import io.toro.coder.ui.util.OverlayImageDescriptor;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

public interface PaintLabelDecorator extends IBaseLabelProvider
{
	void decorate(OverlayImageDescriptor.Builder builder, Object element);

	void decorate(GC gc, Object object, Rectangle bounds);
}
