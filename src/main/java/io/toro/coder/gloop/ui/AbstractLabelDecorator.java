/*
 * Gives label decorators empty no-op versions of both decorate methods from PaintLabelDecorator,
 * so a subclass overrides only the overlay or paint variant it needs.
 */
package io.toro.coder.gloop.ui;

import io.toro.coder.ui.util.OverlayImageDescriptor;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

public abstract class AbstractLabelDecorator extends BaseLabelProvider implements PaintLabelDecorator {

	@Override
	public void decorate(OverlayImageDescriptor.Builder overlayBuilder, Object element) {
	}

	@Override
	public void decorate(GC gc, Object element, Rectangle bounds) {
	}

}
