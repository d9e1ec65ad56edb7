package io.toro.coder.gloop.core.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import io.toro.coder.core.databind.model.PropertyObservable;
import io.toro.coder.gloop.core.model.GloopArrayItem;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

/**
 * Operation changing observables (and through them the Gloop objects) with {@link Changes}. The changes are worked
 * out and made when the operation is first executed, so that they see what the operations before it in a batch
 * did; undo reverts them in reverse order and redo makes them again, which puts back the same objects at the same
 * positions.
 */
class ChangeOperation extends AbstractOperation
{
	private final Consumer<Changes> planner;
	/**
	 * This is null until an execution succeeds. It holds the changes in the order they were made.
	 */
	private List<Change> changes;

	/**
	 * @param planner makes the changes of the operation on its first execution
	 */
	ChangeOperation(String label, Consumer<Changes> planner)
	{
		super(label);
		this.planner = planner;
	}

	/**
	 * For subclasses making their changes in {@link #plan(Changes)}
	 */
	protected ChangeOperation(String label)
	{
		this(label, null);
	}

	/**
	 * Makes the changes of the operation
	 */
	protected void plan(Changes changes)
	{
		// The planner is null when the subclass constructor is used, so such subclasses must
		// override this method.
		planner.accept(changes);
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		Changes recorder = new Changes();
		try
		{
			// Each change is applied as it is recorded, so later planning sees the changes made
			// before it.
			plan(recorder);
		}
		catch (RuntimeException e)
		{
			// The changes already made are reverted so that a failure leaves nothing half done.
			// The changes stay null, so undo and redo stay off.
			revert(recorder.done);
			throw new ExecutionException("Failed to execute " + getLabel(), e); //$NON-NLS-1$
		}
		changes = recorder.done;
		return Status.OK_STATUS;
	}

	@Override
	public boolean canUndo()
	{
		// This is false before the first execution and after a failed one.
		return changes != null;
	}

	@Override
	public boolean canRedo()
	{
		return changes != null;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		try
		{
			revert(changes);
		}
		catch (RuntimeException e)
		{
			throw new ExecutionException("Failed to undo " + getLabel(), e); //$NON-NLS-1$
		}
		return Status.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		try
		{
			// Redo applies the changes in recorded order, since later ones rely on positions set
			// by earlier ones.
			changes.forEach(Change::apply);
		}
		catch (RuntimeException e)
		{
			throw new ExecutionException("Failed to redo " + getLabel(), e); //$NON-NLS-1$
		}
		return Status.OK_STATUS;
	}

	private static void revert(List<Change> changes)
	{
		// Changes are reverted in reverse order. After adding at 0 and then removing at 2, the
		// removal is undone first so that index 2 still means the same slot.
		for (int i = changes.size() - 1; i >= 0; i--)
		{
			changes.get(i).revert();
		}
	}

	/**
	 * @return the position of the element in the list, compared by identity; -1 if it is not in it
	 */
	static int indexOf(List<?> list, Object element)
	{
		for (int i = 0; i < list.size(); i++)
		{
			// Elements are compared by identity, so equal but distinct items are not confused.
			if (list.get(i) == element)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return whether the collection holds the element, compared by identity
	 */
	static boolean containsIdentical(Collection<?> collection, Object element)
	{
		return collection.stream().anyMatch(e -> e == element);
	}

	/**
	 * A change made and recorded by {@link Changes}
	 */
	private interface Change
	{
		void apply();

		void revert();
	}

	/**
	 * Makes changes of lists and properties and records them for undo and redo
	 */
	static final class Changes
	{
		private final List<Change> done = new ArrayList<>();

		/**
		 * Adds the element at the index, at the end for -1 or an index out of range
		 */
		<E> void add(List<E> list, int index, E element)
		{
			// The index is fixed when planned: with 3 elements, -1 or 5 becomes 3, and revert
			// removes from there.
			make(new ListChange<>(list, index < 0 || index > list.size() ? list.size() : index, element, true));
		}

		/**
		 * Removes the element (compared by identity)
		 *
		 * @return the index it had, -1 if it was not in the list (then nothing changes)
		 */
		<E> int remove(List<E> list, E element)
		{
			// Nothing is recorded when the element is absent.
			int index = indexOf(list, element);
			if (index >= 0)
			{
				make(new ListChange<>(list, index, element, false));
			}
			return index;
		}

		/**
		 * Sets a property of an observable by its name (see {@link PropertyObservable#setPropertyValue})
		 */
		void set(PropertyObservable observable, String propertyName, Object value)
		{
			make(new PropertyChange(observable, propertyName, value));
		}

		private void make(Change change)
		{
			// A change is recorded only after it applies. If it throws, it is not in the list, so
			// the failure revert skips it.
			change.apply();
			done.add(change);
		}
	}

	/**
	 * Adds an element to a list at an index or removes it from there
	 */
	private static final class ListChange<E> implements Change
	{
		private final List<E> list;
		private final int index;
		private final E element;
		private final boolean add;

		ListChange(List<E> list, int index, E element, boolean add)
		{
			this.list = list;
			this.index = index;
			this.element = element;
			this.add = add;
		}

		@Override
		public void apply()
		{
			change(add);
		}

		@Override
		public void revert()
		{
			change(!add);
		}

		private void change(boolean insert)
		{
			if (insert)
			{
				// The index is capped by the list size in case the list has shrunk since the
				// change was recorded.
				list.add(Math.min(index, list.size()), element);
			}
			else if (index < list.size() && list.get(index) == element)
			{
				list.remove(index);
			}
			else
			{
				int current = indexOf(list, element);
				if (current >= 0)
				{
					list.remove(current);
				}
			}
		}
	}

	/**
	 * Sets a named property, reverting to a copy of the value it had. Turning an object into an array or back also
	 * gives back its value on undo, and the array items the object had (the same items, which setting the value
	 * would make anew); changing the reference of a model gives back the referenced model that was loaded.
	 */
	private static final class PropertyChange implements Change
	{
		private final PropertyObservable observable;
		private final String propertyName;
		private final Object newValue;
		private Object oldValue;
		private Object oldObjectValue;
		private GloopModel oldReferenceModel;
		private GloopModel newReferenceModel;
		private List<GloopArrayItem> oldItems;
		private List<GloopArrayItem> newItems;
		private boolean applied;

		PropertyChange(PropertyObservable observable, String propertyName, Object value)
		{
			this.observable = observable;
			this.propertyName = propertyName;
			this.newValue = value;
		}

		@Override
		public void apply()
		{
			// The old state is taken on the first apply only. Redo reuses it, so undo always
			// returns to the state before the first execution.
			boolean first = !applied;
			if (first)
			{
				applied = true;
				// The old value is copied because the current value may later be changed in place.
				oldValue = copyOf(observable.getPropertyValue(propertyName));
				if (isArrayChange())
				{
					// Turning an object into an array or back replaces its value, so the value is
					// kept separately to give back on undo.
					oldObjectValue = copyOf(((GloopObjectObservable<?>) observable).getValue());
				}
				if (isReferenceChange())
				{
					oldReferenceModel = ((GloopModelObservable) observable).getGloopObject().getReferenceModel();
				}
				if (isItemsChange())
				{
					oldItems = new ArrayList<>(((GloopObjectObservable<?>) observable).getArrayItems());
				}
			}
			observable.setPropertyValue(propertyName, newValue);
			if (isReferenceChange())
			{
				// On the first apply this is still null, so nothing is restored. On redo it gives
				// back the model loaded before the undo.
				restoreReferenceModel(newReferenceModel);
			}
			if (isItemsChange())
			{
				if (first)
				{
					// The items that setting the value made are kept on the first apply. Redo then
					// puts back these same items rather than new ones.
					newItems = new ArrayList<>(((GloopObjectObservable<?>) observable).getArrayItems());
				}
				restoreItems(newItems);
			}
		}

		@Override
		public void revert()
		{
			if (isReferenceChange())
			{
				// Referenced model loaded since the change, given back on redo
				newReferenceModel = ((GloopModelObservable) observable).getGloopObject().getReferenceModel();
			}
			// The old value is copied again so that edits made after this undo do not change the
			// kept value used by later undos.
			observable.setPropertyValue(propertyName, copyOf(oldValue));
			// Setting the array flag alone does not bring back the value it replaced.
			if (isArrayChange())
			{
				((GloopObjectObservable<?>) observable).setValue(copyOf(oldObjectValue));
			}
			if (isReferenceChange())
			{
				restoreReferenceModel(oldReferenceModel);
			}
			if (isItemsChange())
			{
				restoreItems(oldItems);
			}
		}

		// Setting the value or the array flag of an object makes its array items anew
		private boolean isItemsChange()
		{
			return ("array".equals(propertyName) || "value".equals(propertyName)) //$NON-NLS-1$ //$NON-NLS-2$
				&& observable instanceof GloopObjectObservable;
		}

		// Puts the items back in the array in place of those made anew for the same values
		private void restoreItems(List<GloopArrayItem> items)
		{
			List<GloopArrayItem> current = ((GloopObjectObservable<?>) observable).getArrayItems();
			// When the same items are already in place, the list is left alone, so no list events
			// fire.
			if (current.size() == items.size()
				&& IntStream.range(0, items.size()).allMatch(i -> current.get(i) == items.get(i)))
			{
				return;
			}
			current.clear();
			current.addAll(items);
		}

		private boolean isArrayChange()
		{
			return "array".equals(propertyName) && observable instanceof GloopObjectObservable; //$NON-NLS-1$
		}

		private boolean isReferenceChange()
		{
			return "reference".equals(propertyName) && observable instanceof GloopModelObservable; //$NON-NLS-1$
		}

		private void restoreReferenceModel(GloopModel referenceModel)
		{
			GloopModelObservable model = (GloopModelObservable) observable;
			// The model is set only when none is loaded, so a model loaded in the meantime is
			// kept.
			if (referenceModel != null && !model.getGloopObject().isReferenceModelLoaded())
			{
				model.getGloopObject().setReferenceModel(referenceModel);
				GloopObservableFactory.loadReferenceProperties(null, true, model);
			}
		}

		// Copies values that are changed in place (lists, sets, arrays, Gloop objects such as the value of a model)
		private static Object copyOf(Object value)
		{
			// The copies are shallow: the list, set or array is new, but its elements are shared.
			if (value instanceof List<?> list)
			{
				return new ArrayList<>(list);
			}
			if (value instanceof Set<?> set)
			{
				return new LinkedHashSet<>(set);
			}
			if (value instanceof Object[] array)
			{
				return array.clone();
			}
			if (value instanceof GloopObject<?> object)
			{
				return object.clone();
			}
			return value;
		}
	}
}
