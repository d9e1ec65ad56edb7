package io.toro.coder.ui.control.builder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Makes a {@link Button} and sets its properties, e.g. {@code ButtonBuilder.newButton(parent, "Browse...").selectionListener(l).build()}.
 */
public final class ButtonBuilder extends ControlBuilder<Button, ButtonBuilder>
{
	private ButtonBuilder(Button button)
	{
		super(button);
	}

	/**
	 * @param style the SWT style, e.g. SWT.PUSH, SWT.CHECK or SWT.RADIO
	 * @return the builder of a new button in parent
	 */
	public static ButtonBuilder newButton(Composite parent, int style)
	{
		// The button exists in parent from here on; each later call only sets a property of this
		// one button.
		return new ButtonBuilder(new Button(parent, style));
	}

	/**
	 * @return the builder of a new push button in parent showing text
	 */
	public static ButtonBuilder newButton(Composite parent, String text)
	{
		return newButton(parent, SWT.PUSH, text);
	}

	/**
	 * @param style the SWT style, e.g. SWT.PUSH, SWT.CHECK or SWT.RADIO
	 * @return the builder of a new button in parent showing text
	 */
	public static ButtonBuilder newButton(Composite parent, int style, String text)
	{
		// Text is set after construction because SWT takes only the style when the button is made.
		return newButton(parent, style).text(text);
	}

	public ButtonBuilder text(String text)
	{
		control.setText(text);
		return this;
	}

	/**
	 * Sets whether a check or radio button is selected
	 */
	public ButtonBuilder selected(boolean selected)
	{
		control.setSelection(selected);
		return this;
	}

	public ButtonBuilder selectionListener(SelectionListener listener)
	{
		control.addSelectionListener(listener);
		return this;
	}
}
