package io.toro.coder.ui.control.builder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Makes a {@link Label} and sets its properties, e.g. {@code LabelBuilder.newLabel(parent, "Name:").layoutData(data).build()}.
 */
public final class LabelBuilder extends ControlBuilder<Label, LabelBuilder>
{
	private LabelBuilder(Label label)
	{
		super(label);
	}

	/**
	 * @return the builder of a new label in parent
	 */
	public static LabelBuilder newLabel(Composite parent)
	{
		// Always SWT.NONE: no factory here takes a style, so labels of another style are made
		// without this builder.
		return new LabelBuilder(new Label(parent, SWT.NONE));
	}

	/**
	 * @return the builder of a new label in parent showing text
	 */
	public static LabelBuilder newLabel(Composite parent, String text)
	{
		return newLabel(parent).text(text);
	}

	public LabelBuilder text(String text)
	{
		// Unlike TextBuilder, null is passed on to SWT unchanged.
		control.setText(text);
		return this;
	}

	public LabelBuilder image(Image image)
	{
		control.setImage(image);
		return this;
	}
}
