package io.toro.coder.ui.databind;

import io.toro.coder.core.databind.model.ModelPropertyChangeEvent;
import io.toro.coder.core.databind.model.ModelPropertyChangeListener;
import io.toro.coder.core.databind.model.PropertyObservable;

import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Tree content of a model of {@link PropertyObservable}s: subclasses list the children of an element. When a
 * property of an element of the input changes, and it is one of the properties the provider follows, the element
 * is refreshed in the viewer, as the {@link RefreshAdvisor} permits.
 */
public abstract class ModelContentProvider implements ITreeContentProvider
{
	/**
	 * The viewer of the content, null until an input is set
	 */
	protected StructuredViewer viewer;

	private final ModelChangeFilter filter;
	private final ModelPropertyChangeListener changeListener = this::modelChanged;
	private PropertyObservable input;

	/**
	 * @param properties the properties whose changes refresh an element;
	 *        {@value PropertyObservable#CHANGED} for any change
	 */
	protected ModelContentProvider(Set<String> properties)
	{
		filter = new ModelChangeFilter(properties);
	}

	/**
	 * @return the children of parentElement, empty if none
	 */
	protected abstract List<? extends Object> listChildren(Object parentElement);

	public void setRefreshAdvisor(RefreshAdvisor refreshAdvisor)
	{
		filter.setRefreshAdvisor(refreshAdvisor);
	}

	@Override
	public Object[] getElements(Object inputElement)
	{
		// The input is listed like any parent, so listChildren must handle it too.
		return listChildren(inputElement).toArray();
	}

	@Override
	public Object[] getChildren(Object parentElement)
	{
		return listChildren(parentElement).toArray();
	}

	@Override
	public boolean hasChildren(Object element)
	{
		// Lists every child only to test for one.
		return !listChildren(element).isEmpty();
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
		// Set before the new input is hooked; a viewer that is not a StructuredViewer leaves this
		// null, and changes then refresh nothing.
		this.viewer = viewer instanceof StructuredViewer ? (StructuredViewer)viewer : null;
		// The old input is released even when the new one is no PropertyObservable, so no listener
		// is left on it.
		unhookInput();
		if (newInput instanceof PropertyObservable)
		{
			input = (PropertyObservable)newInput;
			// Which events reach the listener is up to the input; the filter then picks those that
			// refresh.
			input.addPropertyChangeListener(PropertyObservable.CHANGED, changeListener);
		}
	}

	@Override
	public void dispose()
	{
		unhookInput();
	}

	private void unhookInput()
	{
		if (input != null)
		{
			input.removePropertyChangeListener(PropertyObservable.CHANGED, changeListener);
			input = null;
		}
	}

	private void modelChanged(ModelPropertyChangeEvent e)
	{
		// Kept in a local, so a refresh run later uses this viewer even if inputChanged replaces
		// the field.
		StructuredViewer currentViewer = viewer;
		Control control = currentViewer == null ? null : currentViewer.getControl();
		if (control == null || control.isDisposed())
		{
			return;
		}
		Runnable refresh = () -> {
			// Checked again here, since the control can be disposed before a queued refresh runs.
			if (!control.isDisposed() && filter.shouldRefresh(e))
			{
				// Refreshes only the changed element and what lies below it.
				currentViewer.refresh(e.getSource());
			}
		};
		// On the UI thread the refresh runs at once; from any other thread it is queued on the
		// control's display.
		if (Display.getCurrent() == control.getDisplay())
		{
			refresh.run();
		}
		else
		{
			control.getDisplay().asyncExec(refresh);
		}
	}
}
