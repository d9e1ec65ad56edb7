/*
 * Supplies mapper lines from an observable list that each subclass builds for a given input, and
 * keeps a MapperLineViewer in step with that list. When the input changes, the old list loses its
 * listener and each of its elements goes to elementRemoved. The new list is then created, listened
 * to, and each of its elements goes to elementAdded. Later additions and removals in the list are
 * forwarded both to the viewer and to the same hooks.
 */
package io.toro.coder.gloop.ui.mapper;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.databinding.observable.list.IListChangeListener;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.ListChangeEvent;
import org.eclipse.core.databinding.observable.list.ListDiffEntry;
import org.eclipse.jface.viewers.Viewer;

public abstract class ObservableListMapperLineProvider implements MapperLineProvider {

	protected MapperLineViewer viewer;
	private ListChangedListener listListener = new ListChangedListener();
	private IObservableList lineElements;

	@Override
	public List<?> getLineElements(Object inputElement) {
		if (lineElements != null) {
			return lineElements;
		}
		return Collections.emptyList();
	}

	public abstract IObservableList<?> createObservableLineElements(Object input);

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// The viewer must be a MapperLineViewer, otherwise this cast throws.
		this.viewer = (MapperLineViewer) viewer;
		if (oldInput != null) {
			if (lineElements != null) {
				lineElements.removeListChangeListener(listListener);
				lineElements.forEach(this::elementRemoved);
				lineElements = null;
			}
		}
		if (newInput != null) {
			lineElements = createObservableLineElements(newInput);
			if (lineElements != null) {
				lineElements.addListChangeListener(listListener);
				// Existing elements only reach the hook here; the viewer's addMapperLine is called
				// only for changes that arrive later through the listener.
				lineElements.forEach(this::elementAdded);
			}
		}
	}

	protected void elementAdded(Object element) {

	}

	protected void elementRemoved(Object element) {

	}

	/**
	 * The listener is only attached after inputChanged has stored the viewer, so the viewer field
	 * is set whenever this runs.
	 */
	private class ListChangedListener implements IListChangeListener {

		@Override
		public void handleListChange(ListChangeEvent event) {
			for (ListDiffEntry entry : event.diff.getDifferences()) {
				if (entry.isAddition()) {
					viewer.addMapperLine(entry.getElement());
					elementAdded(entry.getElement());
				} else {
					viewer.removeMapperLine(entry.getElement());
					elementRemoved(entry.getElement());
				}
			}
		}
	}
}
