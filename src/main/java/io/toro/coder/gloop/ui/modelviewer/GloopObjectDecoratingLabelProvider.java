package io.toro.coder.gloop.ui.modelviewer;

import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.swt.widgets.Event;

/*
 * Decorating label provider that lets the wrapped GloopObjectLabelProvider do its custom
 * painting after the default paint
 */
public class GloopObjectDecoratingLabelProvider extends DecoratingStyledCellLabelProvider {

	private GloopObjectLabelProvider labelProvider;

	public GloopObjectDecoratingLabelProvider(GloopObjectLabelProvider labelProvider) {
		// The same provider supplies both the styled labels and the decorations, and no decoration
		// context is given.
		super(labelProvider, labelProvider, null);
		this.labelProvider = labelProvider;
	}

	@Override
	protected void paint(Event event, Object element) {
		super.paint(event, element);
		labelProvider.customPaint(event, element);
	}
}
