package io.toro.coder.ui.util;

import java.util.Arrays;
import java.util.Objects;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * An image with small overlay images in its corners, made with a {@link Builder}. Equal descriptors (same base
 * image, same overlays) make equal images, so they can key an image cache.
 */
public final class OverlayImageDescriptor extends CompositeImageDescriptor
{
	private final Image base;
	// Indexed by the IDecoration corner constants TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
	private final ImageDescriptor[] overlays;

	private OverlayImageDescriptor(Image base, ImageDescriptor[] overlays)
	{
		this.base = Objects.requireNonNull(base, "null base"); //$NON-NLS-1$
		// Copied so that later builder calls cannot change this descriptor's equals and hashCode
		// while it keys a cache.
		this.overlays = overlays.clone();
	}

	@Override
	protected void drawCompositeImage(int width, int height)
	{
		// The base is drawn first, so the overlays paint over it.
		drawImage(createCachedImageDataProvider(base), 0, 0);
		// The composite is the size of the base; an overlay larger than the base is clipped, not
		// grown into.
		Point size = getSize();
		for (int position = 0; position < overlays.length; position++)
		{
			// Empty corners are skipped.
			if (overlays[position] == null)
			{
				continue;
			}
			CachedImageDataProvider overlay = createCachedImageDataProvider(overlays[position]);
			// Right and bottom overlays align to the far edges. For example, a 7x8 overlay on a
			// 16x16 base at BOTTOM_RIGHT goes at (9, 8).
			int x = position == IDecoration.TOP_RIGHT || position == IDecoration.BOTTOM_RIGHT
				? size.x - overlay.getWidth() : 0;
			int y = position == IDecoration.BOTTOM_LEFT || position == IDecoration.BOTTOM_RIGHT
				? size.y - overlay.getHeight() : 0;
			drawImage(overlay, x, y);
		}
	}

	@Override
	protected Point getSize()
	{
		Rectangle bounds = base.getBounds();
		return new Point(bounds.width, bounds.height);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Overlays are compared corner by corner with their own equals, so the same overlay in
		// another corner makes a different descriptor.
		return obj instanceof OverlayImageDescriptor other && base.equals(other.base)
			&& Arrays.equals(overlays, other.overlays);
	}

	@Override
	public int hashCode()
	{
		// Built from the same fields as equals, to stay consistent with it.
		return 31 * base.hashCode() + Arrays.hashCode(overlays);
	}

	/**
	 * Collects the overlays of a base image, at most one per corner (a later one replaces an earlier one).
	 */
	public static final class Builder
	{
		private final Image base;
		/**
		 * Four slots, for the IDecoration corner constants 0 to 3.
		 */
		private final ImageDescriptor[] overlays = new ImageDescriptor[4];

		public Builder(Image base)
		{
			// Not checked here; build throws on a null base.
			this.base = base;
		}

		public Builder topLeft(ImageDescriptor overlay)
		{
			overlays[IDecoration.TOP_LEFT] = overlay;
			return this;
		}

		public Builder topRight(ImageDescriptor overlay)
		{
			overlays[IDecoration.TOP_RIGHT] = overlay;
			return this;
		}

		public Builder bottomLeft(ImageDescriptor overlay)
		{
			overlays[IDecoration.BOTTOM_LEFT] = overlay;
			return this;
		}

		public Builder bottomRight(ImageDescriptor overlay)
		{
			overlays[IDecoration.BOTTOM_RIGHT] = overlay;
			return this;
		}

		/**
		 * @return whether no overlay was added
		 */
		public boolean isEmpty()
		{
			// When true, the caller can use the base image as it is.
			return Arrays.stream(overlays).allMatch(Objects::isNull);
		}

		public OverlayImageDescriptor build()
		{
			// Each build copies the overlays, so the builder can go on to make other descriptors.
			return new OverlayImageDescriptor(base, overlays);
		}
	}
}
