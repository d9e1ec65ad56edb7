package io.toro.coder.ui;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.ui.PlatformUI;

/**
 * The shared resources of TORO Coder: its images, looked up by their {@link Images} names, and its colours,
 * looked up by their ids in the current theme. The art of the images is not part of this plug-in: every name
 * shows a blank placeholder.
 */
public final class CoderUIPlugin
{
	private static final String DISABLED_SUFFIX = ".disabled";

	/**
	 * Blank image for every name: 16 px square at 100% zoom, scaled with zoom (150% gives 16 * 150
	 * / 100 = 24 px). The alpha array stays all zero, so every pixel is fully transparent.
	 */
	private static final ImageDescriptor PLACEHOLDER = ImageDescriptor.createFromImageDataProvider(zoom -> {
		ImageData data = new ImageData(16 * zoom / 100, 16 * zoom / 100, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		data.alphaData = new byte[data.width * data.height];
		return data;
	});

	// Images of descriptors that have no name, by descriptor
	private static final Map<ImageDescriptor, Image> DESCRIBED = new HashMap<>();

	// Overlaid images of images that have no name, by base image and then by overlay name and quadrant
	private static final Map<Image, Map<String, Image>> OVERLAID = new IdentityHashMap<>();

	private CoderUIPlugin()
	{
	}

	/**
	 * @param name an {@link Images} name
	 * @return the descriptor of the image of that name
	 */
	public static ImageDescriptor getImageDescriptor(String name)
	{
		ImageRegistry registry = JFaceResources.getImageRegistry();
		ImageDescriptor descriptor = registry.getDescriptor(name);
		// An unknown name gets the placeholder registered under it, so later calls and
		// getImage(String) find the same descriptor.
		if (descriptor == null)
		{
			descriptor = PLACEHOLDER;
			registry.put(name, descriptor);
		}
		return descriptor;
	}

	/**
	 * @param name an {@link Images} name
	 * @return the shared image of that name
	 */
	public static Image getImage(String name)
	{
		// Called only to register a descriptor for unknown names, so that the registry lookup
		// below has something to create the image from.
		getImageDescriptor(name);
		return JFaceResources.getImageRegistry().get(name);
	}

	/**
	 * @param descriptor a descriptor, e.g. of an image with overlays, equal to others that describe the same image
	 * @return the shared image of the descriptor: equal descriptors give the same image
	 */
	public static Image getImage(ImageDescriptor descriptor)
	{
		// The map is shared by all threads and needs the lock. Each image is created once per
		// group of equal descriptors and kept; nothing here disposes it.
		synchronized (DESCRIBED)
		{
			return DESCRIBED.computeIfAbsent(descriptor, ImageDescriptor::createImage);
		}
	}

	/**
	 * @param name an {@link Images} name
	 * @return the shared, greyed out image of that name
	 */
	public static Image getDisabledImage(String name)
	{
		// For example "folder" is registered as "folder.disabled", next to the enabled image.
		String key = name + DISABLED_SUFFIX;
		ImageRegistry registry = JFaceResources.getImageRegistry();
		if (registry.getDescriptor(key) == null)
		{
			registry.put(key, ImageDescriptor.createWithFlags(getImageDescriptor(name), SWT.IMAGE_DISABLE));
		}
		return registry.get(key);
	}

	/**
	 * @param base an {@link Images} name
	 * @param overlay the {@link Images} name of the overlay
	 * @param quadrant where the overlay goes, an {@link org.eclipse.jface.viewers.IDecoration} quadrant such as
	 *        {@link org.eclipse.jface.viewers.IDecoration#BOTTOM_RIGHT}
	 * @return the shared image of base with overlay drawn in quadrant
	 */
	public static Image getImageWithOverlay(String base, String overlay, int quadrant)
	{
		// For example base "a", overlay "b", quadrant 3 gives "a+b@3". Each combination is
		// registered once and then shared.
		String key = base + '+' + overlay + '@' + quadrant;
		ImageRegistry registry = JFaceResources.getImageRegistry();
		if (registry.getDescriptor(key) == null)
		{
			registry.put(key, new DecorationOverlayIcon(getImage(base), getImageDescriptor(overlay), quadrant));
		}
		return registry.get(key);
	}

	/**
	 * @param base an image, which must outlive the returned one
	 * @param overlay the {@link Images} name of the overlay
	 * @param quadrant where the overlay goes, an {@link org.eclipse.jface.viewers.IDecoration} quadrant
	 * @return the shared image of base with overlay drawn in quadrant, disposed once base is found disposed
	 */
	public static Image getImageWithOverlay(Image base, String overlay, int quadrant)
	{
		synchronized (OVERLAID)
		{
			// On every call, bases found disposed are dropped together with their overlaid images.
			// An overlaid image therefore lives until the next call after its base is disposed.
			OVERLAID.entrySet().removeIf(entry -> {
				if (entry.getKey().isDisposed())
				{
					entry.getValue().values().forEach(Image::dispose);
					return true;
				}
				return false;
			});
			Map<String, Image> overlaid = OVERLAID.get(base);
			if (overlaid == null)
			{
				overlaid = new HashMap<>();
				OVERLAID.put(base, overlaid);
			}
			return overlaid.computeIfAbsent(overlay + '@' + quadrant,
				key -> new DecorationOverlayIcon(base, getImageDescriptor(overlay), quadrant).createImage());
		}
	}

	/**
	 * @param id the id of a colour of the current theme (a colorDefinition of org.eclipse.ui.themes)
	 * @return the colour, null if no theme defines it
	 */
	public static Color getColor(String id)
	{
		return getColors().get(id);
	}

	/**
	 * @return the colours of the current theme, or JFace's colours where no workbench runs
	 */
	public static ColorRegistry getColors()
	{
		// Outside a running workbench there is no theme, so JFace's own registry answers.
		if (PlatformUI.isWorkbenchRunning())
		{
			return PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getColorRegistry();
		}
		return JFaceResources.getColorRegistry();
	}
}
