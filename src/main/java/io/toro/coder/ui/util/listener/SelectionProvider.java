package io.toro.coder.ui.util.listener;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * A selection provider whose selection is set by its owner, e.g. a view that shows the selection of one of its
 * viewers to the workbench.
 */
public class SelectionProvider implements ISelectionProvider
{
	/**
	 * Adding the same listener twice registers it once. Notification goes over a snapshot, so a
	 * listener may remove itself while being told.
	 */
	private final ListenerList<ISelectionChangedListener> listeners = new ListenerList<>();
	private ISelection selection = StructuredSelection.EMPTY;

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener)
	{
		listeners.remove(listener);
	}

	@Override
	public ISelection getSelection()
	{
		return selection;
	}

	/**
	 * Sets the selection, null for an empty one, and tells the listeners
	 */
	@Override
	public void setSelection(ISelection selection)
	{
		// Null becomes EMPTY, so getSelection never answers null.
		this.selection = selection != null ? selection : StructuredSelection.EMPTY;
		SelectionChangedEvent event = new SelectionChangedEvent(this, this.selection);
		// Every call tells the listeners, even when the selection is equal to the old one, and
		// they run in the caller's thread.
		listeners.forEach(listener -> listener.selectionChanged(event));
	}
}
