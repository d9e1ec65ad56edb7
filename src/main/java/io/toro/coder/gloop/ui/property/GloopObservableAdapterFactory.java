/*
 * Adapts a structured selection to one of the model observable types by inspecting only its first
 * element. A branch matches only when the requested adapter type equals a given class and the
 * first element is an instance of that class; the element itself is then returned. When
 * StepObservable is requested, a GloovyScriptLine is unwrapped to its Gloovy step. Non-structured
 * objects, empty selections and any other pairing yield null.
 */
package io.toro.coder.gloop.ui.property;

import io.toro.coder.gloop.core.model.GloopArrayItem;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.GloovyStepObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Adapter Factory for property view. Converts selection object into instances of
 * the key adaptable classes for the property view.
 *
 */
public class GloopObservableAdapterFactory implements IAdapterFactory 
{

	/**
	 * Adapter types this factory declares through getAdapterList.
	 */
	private static final Class<?>[] adapterList =
		{
			GloopObjectObservable.class,
			GloopModelObservable.class,
			GloopArrayItem.class,
			GloopPropertyObservable.class,
			InvokeableObservable.class,
			GloopServiceObservable.class,
			StepObservable.class
		};


	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) 
	{
		if (adaptableObject instanceof IStructuredSelection) 
		{
			IStructuredSelection selection = (IStructuredSelection) adaptableObject;

			// Only the first selected element is considered; any further elements are ignored, and
			// an empty selection gives null here.
			if (adapterType == GloopPropertyObservable.class && selection.getFirstElement() instanceof GloopPropertyObservable) 
			{
				return (T) selection.getFirstElement();
			}
			else if (adapterType == GloopObjectObservable.class && selection.getFirstElement() instanceof GloopObjectObservable) 
			{
				return (T) selection.getFirstElement();
			}
			else if (adapterType == GloopModelObservable.class && selection.getFirstElement() instanceof GloopModelObservable) 
			{
				return (T) selection.getFirstElement();
			}
			else if (adapterType == GloopArrayItem.class && selection.getFirstElement() instanceof GloopArrayItem) 
			{
				return (T) selection.getFirstElement();
			}
			else if (adapterType == InvokeableObservable.class && selection.getFirstElement() instanceof InvokeableObservable) 
			{
				return (T) selection.getFirstElement();
			}
			else if (adapterType == GloopServiceObservable.class && selection.getFirstElement() instanceof GloopServiceObservable) 
			{
				return (T) selection.getFirstElement();
			}
			else if (adapterType == StepObservable.class && selection.getFirstElement() instanceof StepObservable) 
			{
				return (T) selection.getFirstElement();
			}
			else if (adapterType == StepObservable.class && selection.getFirstElement() instanceof GloovyStepObservable.GloovyScriptLine) 
			{
				return (T) ((GloovyStepObservable.GloovyScriptLine) selection.getFirstElement()).getGloovyStep();
			}
			else if (adapterType == MaplineStepObservable.class && selection.getFirstElement() instanceof MaplineStepObservable) 
			{
				return (T) selection.getFirstElement();
			}
		}
		// Null tells the adapter framework that this factory cannot supply the requested type.
		return null;
	}

	@Override
	public Class<?>[] getAdapterList() 
	{
		return adapterList;
	}
}
