package io.toro.coder.gloop.core.operation;

import io.toro.coder.gloop.core.model.GloopArrayItem;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.gloop.resolver.GloopResolver;

/**
 * Adds a new item to an array: a null value, or for arrays of models an empty item model. The item is made with
 * the operation, so that it can be edited once added ({@link #getItem()}).
 */
public class AddArrayItemOperation extends ChangeOperation
{
	private final GloopObjectObservable<?> array;
	private final int index;
	private final GloopArrayItem item;

	/**
	 * @param index the position of the new item, -1 for the end
	 */
	AddArrayItemOperation(GloopResolver resolver, GloopObjectObservable<?> array, int index)
	{
		super("Add Element"); //$NON-NLS-1$
		this.array = array;
		this.index = index;
		// The item is made once, here, so that getItem(), execution, undo and redo all use the
		// same object.
		this.item = array.isArray() ? array.createArrayItem() : null;
		if (item != null && item.getRawValue() instanceof GloopModelObservable model)
		{
			// The reference properties of a model item are loaded so that it can be edited as soon
			// as it is added.
			GloopObservableFactory.loadReferenceProperties(resolver, true, model);
		}
	}

	/**
	 * @return the item the operation adds, null if the object is not an array
	 */
	public GloopArrayItem getItem()
	{
		return item;
	}

	@Override
	public boolean canExecute()
	{
		return item != null;
	}

	@Override
	protected void plan(Changes changes)
	{
		if (item == null)
		{
			return;
		}
		// A null value is set explicitly so that undo brings back null, not an empty list.
		if (array.getValue() == null)
		{
			// Adding makes the value a list; undo gives back the null value
			changes.set(array, "value", null); //$NON-NLS-1$
		}
		// The index -1 or any index past the end appends.
		changes.add(array.getArrayItems(), index, item);
	}
}
