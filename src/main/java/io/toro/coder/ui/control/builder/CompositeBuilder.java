package io.toro.coder.ui.control.builder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

/**
 * Makes a {@link Composite} and sets its properties, e.g. {@code CompositeBuilder.newComposite(parent, SWT.NONE).layout(l).build()}.
 */
public final class CompositeBuilder extends ControlBuilder<Composite, CompositeBuilder>
{
	private CompositeBuilder(Composite composite)
	{
		super(composite);
	}

	/**
	 * @return the builder of a new composite in parent
	 */
	public static CompositeBuilder newComposite(Composite parent)
	{
		// SWT.NONE gives a plain composite without border or scroll bars.
		return newComposite(parent, SWT.NONE);
	}

	/**
	 * @param style the SWT style of the composite
	 * @return the builder of a new composite in parent
	 */
	public static CompositeBuilder newComposite(Composite parent, int style)
	{
		// The composite exists from here; until layout(...) is called it has no layout, so SWT
		// does not place its children.
		return new CompositeBuilder(new Composite(parent, style));
	}

	public CompositeBuilder layout(Layout layout)
	{
		control.setLayout(layout);
		return this;
	}
}
