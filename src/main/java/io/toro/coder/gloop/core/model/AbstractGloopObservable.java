package io.toro.coder.gloop.core.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.ListDiffEntry;
import org.eclipse.core.databinding.observable.list.WritableList;

import io.toro.coder.core.databind.model.ModelPropertyChangeEvent;
import io.toro.coder.core.databind.model.PropertyObservable;

/**
 * Base of the observables of Gloop objects, services and steps. Each observable wraps one Gloop runtime object;
 * its children are kept in {@link IObservableList}s whose changes are mirrored into the wrapped object, so that
 * changing the list (through the owner's methods or directly) changes the Gloop object too. A change of a property
 * is sent to the listeners of the observable and, as {@value PropertyObservable#CHANGED}, to those of its ancestors.
 */
public abstract class AbstractGloopObservable extends PropertyObservable
{
	// The realm of the children lists: always current, so that models can be changed from any thread
	static final Realm REALM = new Realm()
	{
		// WritableList checks the realm on each access; answering true lets any thread use the
		// lists, but adds no locking.
		@Override
		public boolean isCurrent()
		{
			return true;
		}
	};

	/**
	 * Counters rather than flags, so nested calls stack and each finally undoes only its own
	 * level.
	 */
	private int eventsSuspended;
	private int eventsKept;
	private int mirrorSuspended;

	/**
	 * @return the observable that changes of this one are passed on to, or null
	 */
	protected abstract AbstractGloopObservable getEventParent();

	/**
	 * Runs the task without change events of this observable and its descendants reaching the listeners of this
	 * observable or of its ancestors (the descendants' own listeners are still told)
	 */
	public void withoutEvents(Runnable task)
	{
		eventsSuspended++;
		try
		{
			task.run();
		}
		finally
		{
			eventsSuspended--;
		}
	}

	/**
	 * @return whether change events of this observable are sent
	 */
	public boolean isEventsEnabled()
	{
		return eventsSuspended == 0;
	}

	/**
	 * Runs the task with the change events of this observable sent to its own listeners only, not passed on to its
	 * ancestors: for changes that do not change the Gloop object, e.g. loading the properties of a referenced model
	 */
	protected void keepEvents(Runnable task)
	{
		eventsKept++;
		try
		{
			task.run();
		}
		finally
		{
			eventsKept--;
		}
	}

	@Override
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
	{
		if (isEventsEnabled())
		{
			super.firePropertyChange(propertyName, oldValue, newValue);
		}
	}

	@Override
	protected void fireChanged(ModelPropertyChangeEvent event)
	{
		if (isEventsEnabled())
		{
			super.fireChanged(event);
			AbstractGloopObservable parent = getEventParent();
			// Kept events reach this observable's own listeners only. The self check stops an
			// observable that is its own event parent from recursing.
			if (eventsKept == 0 && parent != null && parent != this)
			{
				parent.fireChanged(event);
			}
		}
	}

	/**
	 * Runs the task with the changes of the children lists not mirrored into the Gloop objects, e.g. to fill the
	 * lists from the Gloop objects
	 */
	protected void withoutMirroring(Runnable task)
	{
		mirrorSuspended++;
		try
		{
			task.run();
		}
		finally
		{
			mirrorSuspended--;
		}
	}

	/**
	 * Makes a list of children. Each change of the list is mirrored into the Gloop object by the mirror (unless
	 * mirroring is suspended), the elements are adopted or released, then the property is fired as changed.
	 */
	protected <E> IObservableList<E> createChildList(String propertyName, Object elementType, ListMirror<E> mirror)
	{
		WritableList<E> list = new WritableList<>(REALM, new ArrayList<>(), elementType);
		list.addListChangeListener(e -> {
			for (ListDiffEntry<? extends E> entry : e.diff.getDifferences())
			{
				if (entry.isAddition())
				{
					// Diff entries are handled in order, so each position is the index in the list
					// as it stood for that entry; the mirrors rely on this.
					if (mirrorSuspended == 0)
					{
						mirror.added(entry.getPosition(), entry.getElement());
					}
					// Adoption runs even while mirroring is suspended, so reloaded children still
					// get their parent.
					adopt(entry.getElement());
				}
				else
				{
					if (mirrorSuspended == 0)
					{
						mirror.removed(entry.getPosition(), entry.getElement());
					}
					// An element held twice is still in the list after one copy is removed, so it
					// is released only once no copy remains.
					if (!list.contains(entry.getElement()))
					{
						release(entry.getElement());
					}
				}
			}
			// One property event per list change, however many entries it had.
			firePropertyChange(propertyName, null, list);
		});
		return list;
	}

	/**
	 * Makes this observable the parent of a child added to one of its lists
	 */
	protected void adopt(Object child)
	{
	}

	/**
	 * Detaches a child removed from one of this observable's lists
	 */
	protected void release(Object child)
	{
	}

	/**
	 * Replaces the content of a children list without mirroring it into the Gloop object
	 */
	protected <E> void reload(IObservableList<E> list, List<? extends E> elements)
	{
		// clear and addAll are two changes: all old children are released, the new ones adopted,
		// and the property fires twice unless events are suspended.
		withoutMirroring(() -> {
			list.clear();
			list.addAll(elements);
		});
	}

	/**
	 * Mirrors the changes of a children list into the Gloop object
	 */
	protected interface ListMirror<E>
	{
		void added(int index, E element);

		void removed(int index, E element);
	}
}
