package io.toro.coder.ui.control.builder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Makes a {@link Text} and sets its properties, e.g. {@code TextBuilder.newText(parent).modifyListener(l).build()}.
 */
public final class TextBuilder extends ControlBuilder<Text, TextBuilder>
{
	private TextBuilder(Text text)
	{
		super(text);
	}

	/**
	 * @return the builder of a new single line text field with a border in parent
	 */
	public static TextBuilder newText(Composite parent)
	{
		// Single line with a border; other styles such as SWT.MULTI go through newText(parent,
		// style, text).
		return new TextBuilder(new Text(parent, SWT.SINGLE | SWT.BORDER));
	}

	/**
	 * @param style the SWT style of the text field
	 * @param text its initial text, may be null
	 * @return the builder of a new text field in parent
	 */
	public static TextBuilder newText(Composite parent, int style, String text)
	{
		return new TextBuilder(new Text(parent, style)).text(text);
	}

	/**
	 * Sets the text, none if null
	 */
	public TextBuilder text(String text)
	{
		// SWT's Text.setText rejects null with an IllegalArgumentException, so null becomes the
		// empty string.
		control.setText(text == null ? "" : text);
		return this;
	}

	public TextBuilder modifyListener(ModifyListener listener)
	{
		control.addModifyListener(listener);
		return this;
	}
}
