package io.toro.coder.ui.databind;

import io.toro.coder.core.databind.model.ModelPropertyChangeEvent;
import io.toro.coder.core.databind.model.ModelPropertyChangeListener;
import io.toro.coder.core.databind.model.PropertyObservable;

import java.util.Set;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.widgets.Display;

/**
 * Labels of the elements of a model of {@link PropertyObservable}s. When a property of an element of the root
 * model changes, and it is one of the properties the provider follows, the label of the element is updated, as
 * the {@link RefreshAdvisor} permits.
 */
public class ModelLabelProvider extends LabelProvider
{
	private final ModelChangeFilter filter;
	/**
	 * The listener is kept in a field so the same instance that was added can be removed later.
	 * Each evaluation of a method reference may make a new object.
	 */
	private final ModelPropertyChangeListener changeListener = this::modelChanged;
	private PropertyObservable rootModel;

	/**
	 * @param properties the properties whose changes update the label of an element;
	 *        {@value PropertyObservable#CHANGED} for any change
	 */
	public ModelLabelProvider(Set<String> properties)
	{
		filter = new ModelChangeFilter(properties);
	}

	public void setRefreshAdvisor(RefreshAdvisor refreshAdvisor)
	{
		filter.setRefreshAdvisor(refreshAdvisor);
	}

	/**
	 * @param rootModel the model whose elements are labelled, null for none
	 */
	public void setRootModel(PropertyObservable rootModel)
	{
		// The former root is detached before the new one is attached, so switching roots never
		// leaves this provider listening to two models.
		if (this.rootModel != null)
		{
			this.rootModel.removePropertyChangeListener(PropertyObservable.CHANGED, changeListener);
		}
		this.rootModel = rootModel;
		if (rootModel != null)
		{
			rootModel.addPropertyChangeListener(PropertyObservable.CHANGED, changeListener);
		}
	}

	@Override
	public void dispose()
	{
		// Detaching the root model first keeps it from firing label events into a disposed
		// provider.
		setRootModel(null);
		super.dispose();
	}

	/**
	 * Updates the label of the source of a change of the root model, or of another model whose elements the viewer
	 * shows too (a change its owner follows)
	 */
	public void modelChanged(ModelPropertyChangeEvent e)
	{
		Runnable update = () -> {
			if (filter.shouldRefresh(e))
			{
				fireLabelProviderChanged(new LabelProviderChangedEvent(this, e.getSource()));
			}
		};
		// A current display means this is the UI thread, where label events must be fired. From
		// any other thread the update is queued on the default display, and the filter is
		// consulted only when it runs.
		Display display = Display.getCurrent();
		if (display != null)
		{
			update.run();
		}
		else
		{
			Display.getDefault().asyncExec(update);
		}
	}
}
