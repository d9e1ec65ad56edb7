package io.toro.coder.ui.util;

import io.toro.coder.ui.CoderUIPlugin;

import java.util.Set;

import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.TextStyle;

/**
 * The {@link Styler}s of TORO Coder's styled labels.
 */
public final class CoderStyler
{
	/**
	 * Matched case-sensitively after trimming, so " int " is a keyword but "Integer" and "int[]"
	 * are not.
	 */
	private static final Set<String> KEYWORD_TYPES = Set.of("void", "boolean", "byte", "char", "short", "int", "long", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		"float", "double"); //$NON-NLS-1$ //$NON-NLS-2$

	private static final Styler BOLD_STYLER = new Styler()
	{
		@Override
		public void applyStyles(TextStyle textStyle)
		{
			// The bold font belongs to the registry and must not be disposed here.
			textStyle.font = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
		}
	};

	/**
	 * Looks up the colour by name at each use, so it follows theme changes.
	 */
	private static final Styler ERROR_STYLER = StyledString.createColorRegistryStyler(JFacePreferences.ERROR_COLOR, null);

	private CoderStyler()
	{
	}

	/**
	 * @return a styler of the bold default font
	 */
	public static Styler getBoldStyler()
	{
		return BOLD_STYLER;
	}

	/**
	 * @return a styler of the theme's qualifier (gray) colour
	 */
	public static Styler getGrayStyler()
	{
		return StyledString.QUALIFIER_STYLER;
	}

	/**
	 * @return a styler of the theme's error colour
	 */
	public static Styler getErrorStyler()
	{
		return ERROR_STYLER;
	}

	/**
	 * @return a styler of foreground colour
	 */
	public static Styler getColorStyler(Color color)
	{
		return new Styler()
		{
			@Override
			public void applyStyles(TextStyle textStyle)
			{
				// The caller keeps ownership of color, which must stay undisposed while labels use
				// it.
				textStyle.foreground = color;
			}
		};
	}

	/**
	 * @return a styler of font
	 */
	public static Styler getFontStyler(Font font)
	{
		return new Styler()
		{
			@Override
			public void applyStyles(TextStyle textStyle)
			{
				// The caller keeps ownership of font, which must stay undisposed while labels use
				// it.
				textStyle.font = font;
			}
		};
	}

	/**
	 * @return a styler of the keyword colour for {@code void} and primitive types, of the return type colour for the
	 *         others, following the theme
	 */
	public static Styler getReturnTypeStyler(String returnType)
	{
		// A null return type gets the return type colour.
		String colorName = returnType != null && KEYWORD_TYPES.contains(returnType.trim()) ? "CODER_COLOR_KEYWORD" //$NON-NLS-1$
			: "CODER_COLOR_RETURN_TYPE"; //$NON-NLS-1$
		return new Styler()
		{
			@Override
			public void applyStyles(TextStyle textStyle)
			{
				// Fetched at each use rather than once, so theme changes show on the next paint.
				textStyle.foreground = CoderUIPlugin.getColor(colorName);
			}
		};
	}

	/**
	 * @return a styler applying stylers in turn, a later one overriding what an earlier one set
	 */
	public static Styler makeCompositeStyler(Styler... stylers)
	{
		return new Styler()
		{
			@Override
			public void applyStyles(TextStyle textStyle)
			{
				// Null stylers are skipped. For example, (bold, error) draws bold text in the
				// error colour, and no stylers leaves the style unchanged.
				for (Styler styler : stylers)
				{
					if (styler != null)
					{
						styler.applyStyles(textStyle);
					}
				}
			}
		};
	}
}
