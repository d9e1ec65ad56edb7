package io.toro.coder.gloop.ui;

import com.google.common.collect.ImmutableMap;

import io.toro.coder.gloop.core.GloopCoreConstants;
import io.toro.coder.gloop.core.model.MockGloopObject;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.gloop.object.property.GloopModel;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gloop plugin class
 */
public class GloopUIPlugin extends AbstractUIPlugin
{
	private static final Logger logger = LoggerFactory.getLogger(GloopUIPlugin.class);

	// The shared instance
	private static GloopUIPlugin plugin;

	// The map of Gloop object icon names keyed by class
	private static Map<Class<?>, String> objectClassToIconName = new ImmutableMap.Builder<Class<?>, String>()
		.put(BigDecimal.class, Images.BIG_DECIMAL)
		.put(BigInteger.class, Images.BIG_INTEGER)
		.put(Boolean.class, Images.BOOLEAN)
		.put(Byte.class, Images.BYTE)
		.put(byte[].class, Images.BYTE_ARRAY)
		.put(Character.class, Images.CHARACTER)
		.put(CharSequence.class, Images.STRING)
		.put(String.class, Images.STRING)
		.put(Date.class, Images.DATE)
		.put(Double.class, Images.DOUBLE)
		.put(Float.class, Images.FLOAT)
		.put(Integer.class, Images.INTEGER)
		.put(Long.class, Images.LONG)
		.put(Object.class, Images.OBJECT)
		.put(Short.class, Images.SHORT)
		.put(GloopModel.class, Images.MODEL_TYPE)
		.put(MockGloopObject.class, "null")
		.build();

	// The map of Gloop type icon names keyed by type
	private static Map<String, String> objectTypeToIconName = new ImmutableMap.Builder<String, String>()
		.put("bigDecimal", Images.BIG_DECIMAL)
		.put("bigInteger", Images.BIG_INTEGER)
		.put("boolean", Images.BOOLEAN)
		.put("byte", Images.BYTE)
		.put("byte[]", Images.BYTE_ARRAY)
		.put("character", Images.CHARACTER)
		.put("string", Images.STRING)
		.put("charSequence", Images.STRING)
		.put("date", Images.DATE)
		.put("double", Images.DOUBLE)
		.put("float", Images.FLOAT)
		.put("int", Images.INTEGER)
		.put("integer", Images.INTEGER)
		.put("long", Images.LONG)
		.put("object", Images.OBJECT)
		.put("short", Images.SHORT)
		.put("model", Images.MODEL_TYPE)
		.put("mockGloopObject", "null")
		.build();

	// The map of Gloop step icon names keyed by type
	private static Map<String, String> stepTypeToIconName = new ImmutableMap.Builder<String, String>()
		.put("map", Images.MAP_STEP)
		.put("fork", Images.FORK_STEP)
		.put("block", Images.BLOCK_STEP)
		.put("blockStepC", Images.BLOCK_CHILD_STEP)
		.put("iterate", Images.ITERATE_STEP)
		.put("while", Images.WHILE_STEP)
		.put("random", Images.RANDOM_STEP)
		.put("concurrent", Images.CONCURRENT_STEP)
		.put("gloovy", Images.GLOOVY_STEP)
		.put("break", Images.BREAK_STEP)
		.put("invokeCode", Images.GROOVY)
		.put("invokeGloop", Images.GLOOP)
		.put("invokeFlux", Images.FLUX)
		.put("mapline", Images.MAP_STEP)
		.put("set", Images.SET_EXPRESSION)
		.put("gloop", Images.GLOOP)
		.put("customSql", Images.GLOOP_SQL)
		.build();
	
	public GloopUIPlugin()
	{
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start(BundleContext context) throws Exception
	{
		super.start(context);

		// Assigned only after the base start completes, so getInstance returns null before start
		// and again after stop.
		plugin = this;

		logger.info("Gloop UI Plugin started");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stop(BundleContext context) throws Exception
	{
		super.stop(context);
		
		// From here getInstance returns null, and getPreferences throws NullPointerException until
		// the plugin is started again.
		plugin = null;
		
		logger.info("Gloop UI Plugin stopped");
	}

	/**
	 * No plugin-specific images are registered; the icon lookups below resolve names through
	 * CoderUIPlugin instead.
	 */
	@Override
	protected void initializeImageRegistry(ImageRegistry reg)
	{
		super.initializeImageRegistry(reg);
	}
	
	/**
	 * Captures the platform's own rendering of a checkbox and a push button into images stored in
	 * the given registry. Creates SWT widgets, so it must run on the display thread.
	 */
	private void createNativeButtonImages(ImageRegistry reg)
	{
		Display display = Display.getDefault();
		
		createNativeCheckboxImage(display, reg);
		createNativePushButtonImage(display, reg);
	}
	
	private void createNativeCheckboxImage(Display display, ImageRegistry reg)
	{
		Shell shell = new Shell(Display.getDefault(), SWT.NO_TRIM);
		
		Button checkBtn = new Button(shell, SWT.CHECK);
		
		checkBtn.setSelection(true);
		
		// Both -1 arguments request the preferred size. The shell is sized to exactly that, so the
		// area copied from 0,0 holds only the button.
		Point btnSize = checkBtn.computeSize(-1, -1);
		
		checkBtn.setSize(btnSize);
		checkBtn.setLocation(0, 0);
		shell.setSize(btnSize);
		// The shell must be open so the button is actually drawn before copyArea reads its pixels.
		shell.open();
		
		// Image of selected checkbox
		GC gc = new GC(checkBtn);
		
		Image imgSelected = new Image(display, btnSize.x, btnSize.y);
		
		// Copies from the GC's drawable, the button, starting at its top-left corner into the
		// same-sized image.
		gc.copyArea(imgSelected, 0, 0);
		
		// Image of deselected checkbox
		checkBtn.setSelection(false);
		
		// Same size and same GC as the selected image, so the two images line up pixel for pixel.
		Image imgDeselected = new Image(display, btnSize.x, btnSize.y);
		
		gc.copyArea(imgDeselected, 0, 0);
		
		gc.dispose();
		
		// ImageRegistry.put rejects a key that is already present, so this capture can run at most
		// once per registry. The registry then owns and disposes these images.
		reg.put("checkbox-selected", imgSelected);
		reg.put("checkbox-deselected", imgDeselected);
		
		// Closing disposes the shell and its button. The captured images are separate resources
		// and stay valid.
		shell.close();
	}
	
	private void createNativePushButtonImage(Display display, ImageRegistry reg)
	{
		Shell shell = new Shell(Display.getDefault(), SWT.NO_TRIM);
		
		Button pushButton = new Button(shell, 1024);
		
		pushButton.setSelection(true);
		
		Point btnSize = pushButton.computeSize(-1, -1);
		
		pushButton.setSize(btnSize);
		pushButton.setLocation(0, 0);
		shell.setSize(btnSize);
		shell.open();
		
		GC gc = new GC(pushButton);
		
		Image img = new Image(display, btnSize.x, btnSize.y);
		
		gc.copyArea(img, 0, 0);
		
		gc.dispose();
		
		reg.put("push-button", img);
		
		shell.close();
	}

	/**
	 * @return the singleton instance.
	 */
	public static GloopUIPlugin getInstance()
	{
		return plugin;
	}
	
	/**
	 * Obtain the preferences
	 * @return the {@link IPreferenceStore} for this plugin instance
	 */
	public static IPreferenceStore getPreferences()
	{
		return getInstance().getPreferenceStore();
	}
	
	/**
	 * Obtain the image descriptor for the Gloop object type icon.
	 * @param type The {@link Class} Gloop object type
	 * @return the {@link ImageDescriptor}
	 */
	public static ImageDescriptor getObjectTypeImageDescriptor(Class<?> type)
	{
		// Exact-class lookup: subclasses are not matched, so a StringBuilder class gets the OBJECT
		// icon although CharSequence is mapped. A null type also falls back to OBJECT.
		String iconName = objectClassToIconName.get(type);
		
		if (iconName != null)
		{
			return CoderUIPlugin.getImageDescriptor(iconName);
		}
		
		return CoderUIPlugin.getImageDescriptor(Images.OBJECT);
	}
	
	/**
	 * Obtain the image for the Gloop object type icon.
	 * @param type The {@link Class} Gloop object type
	 * @return the {@link Image}
	 */
	public static Image getObjectTypeImage(Class<?> type)
	{
		String iconName = objectClassToIconName.get(type);
		
		if (iconName != null)
		{
			return CoderUIPlugin.getImage(iconName);
		}
		
		return CoderUIPlugin.getImage(Images.OBJECT);
	}
	
	/**
	 * Obtain the image descriptor for the Gloop object type icon.
	 * @param type The {@link String} Gloop object type
	 * @return the {@link ImageDescriptor}
	 */
	public static ImageDescriptor getObjectTypeImageDescriptor(String type)
	{
		// Keys are case-sensitive: "Integer" falls back to OBJECT, while both "int" and "integer"
		// give the INTEGER icon.
		String iconName = objectTypeToIconName.get(type);
		
		if (iconName != null)
		{
			return CoderUIPlugin.getImageDescriptor(iconName);
		}
		
		return CoderUIPlugin.getImageDescriptor(Images.OBJECT);
	}
	
	/**
	 * Obtain the image for the Gloop object type icon.
	 * @param type The {@link String} Gloop object type
	 * @return the {@link Image}
	 */
	public static Image getObjectTypeImage(String type)
	{
		String iconName = objectTypeToIconName.get(type);
		
		if (iconName != null)
		{
			return CoderUIPlugin.getImage(iconName);
		}
		
		return CoderUIPlugin.getImage(Images.OBJECT);
	}
	
	/**
	 * Obtain the display label for a Gloop object class.
	 * @param type The {@link Class} Gloop object type
	 * @return the {@link String} display label
	 */
	public static String getObjectClassLabel(Class<?> type)
	{
		// Never returns null. Unmapped classes get the literal label "Unknown".
		String label = GloopCoreConstants.GLOOP_OBJ_CLASS_TO_LABEL.get(type);
		
		if (label != null)
		{
			return label;
		}
		
		return "Unknown";
	}
	
	/**
	 * Obtain the display label for a Gloop object type.
	 * @param type The {@link String} Gloop object type
	 * @return the {@link String} display label
	 */
	public static String getObjectTypeLabel(String type)
	{
		String label = GloopCoreConstants.GLOOP_OBJ_TYPE_TO_LABEL.get(type);
		
		if (label != null)
		{
			return label;
		}
		
		return "Unknown";
	}
	
	/**
	 * Obtain the image descriptor for the Gloop step type icon.
	 * @param type the {@link String} step type
	 * @return the {@link ImageDescriptor}
	 */
	public static ImageDescriptor getStepTypeImageDescriptor(String type)
	{
		// Unknown step types fall back to the map-step icon rather than a generic one, and so
		// share it with "map" and "mapline".
		String iconName = stepTypeToIconName.get(type);
		
		if (iconName != null)
		{
			return CoderUIPlugin.getImageDescriptor(iconName);
		}
		
		return CoderUIPlugin.getImageDescriptor(Images.MAP_STEP);
	}
	
	/**
	 * Obtain the image for the Gloop step type icon.
	 * @param type the {@link String} step type
	 * @return the {@link Image}
	 */
	public static Image getStepTypeImage(String type)
	{
		String iconName = stepTypeToIconName.get(type);
		
		if (iconName != null)
		{
			return CoderUIPlugin.getImage(iconName);
		}
		
		return CoderUIPlugin.getImage(Images.MAP_STEP);
	}
	
	/**
	 * Obtain the disabled image for the step type icon.
	 * @param type The {@link String} step type
	 * @return the disabled {@link Image}
	 */
	public static Image getStepTypeDisabledImage(String type)
	{
		// Uses the same fallback as getStepTypeImage, so enabled and disabled icons always agree.
		String iconName = stepTypeToIconName.get(type);
		
		if (iconName != null)
		{
			return CoderUIPlugin.getDisabledImage(iconName);
		}
		
		return CoderUIPlugin.getDisabledImage(Images.MAP_STEP);
	}
	
	/**
	 * Obtain the display label for a step type.
	 * @param type The {@link String} step type
	 * @return the {@link String} display label
	 */
	public static String getStepTypeLabel(String type)
	{
		String label = GloopCoreConstants.STEP_TYPE_LABEL.get(type);
		
		if (label != null)
		{
			return label;
		}
		
		return "Unknown";
	}
}
