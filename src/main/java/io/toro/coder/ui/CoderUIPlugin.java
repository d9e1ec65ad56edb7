package io.toro.coder.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;

/**
 * The shared resources of TORO Coder: its images, looked up by their {@link Images} names.
 * The art of the images is not part of this plug-in: every name shows a blank placeholder.
 */
public final class CoderUIPlugin
{
	private static final String DISABLED_SUFFIX = ".disabled";

	private static final ImageDescriptor PLACEHOLDER = ImageDescriptor.createFromImageDataProvider(zoom -> {
		ImageData data = new ImageData(16 * zoom / 100, 16 * zoom / 100, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		data.alphaData = new byte[data.width * data.height];
		return data;
	});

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
		getImageDescriptor(name);
		return JFaceResources.getImageRegistry().get(name);
	}

	/**
	 * @param name an {@link Images} name
	 * @return the shared, greyed out image of that name
	 */
	public static Image getDisabledImage(String name)
	{
		String key = name + DISABLED_SUFFIX;
		ImageRegistry registry = JFaceResources.getImageRegistry();
		if (registry.getDescriptor(key) == null)
		{
			registry.put(key, ImageDescriptor.createWithFlags(getImageDescriptor(name), SWT.IMAGE_DISABLE));
		}
		return registry.get(key);
	}
}
