package io.toro.coder.gloop.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.databinding.observable.list.IObservableList;

import io.toro.gloop.service.step.Step;

/**
 * Observable of something that has a place in a service's step tree and a Gloop context: the service, its steps
 * and the try/catch/finally parts of block steps. Those that hold child steps ({@link #canHaveSteps()}) keep them in
 * {@link #getSteps()}, in step with the Gloop object.
 *
 * @param <T> the type of the wrapped Gloop object
 */
public abstract class InvokeableObservable<T> extends AbstractGloopObservable
{
	private InvokeableObservable<?> parent;

	protected InvokeableObservable(InvokeableObservable<?> parent)
	{
		this.parent = parent;
	}

	/**
	 * @return the wrapped Gloop object: the service or step
	 */
	public abstract T getInvokeable();

	/**
	 * @return the line of the wrapped object in the service's step tree (the service is line 0)
	 */
	public abstract int getLineNumber();

	/**
	 * @return the observable holding this one, or null
	 */
	public InvokeableObservable<?> getParent()
	{
		return parent;
	}

	/**
	 * Sets the observable holding this one; does not change the parent's children
	 */
	public void setParent(InvokeableObservable<?> parent)
	{
		this.parent = parent;
	}

	@Override
	protected AbstractGloopObservable getEventParent()
	{
		return parent;
	}

	/**
	 * @return the dotted line numbers of the steps from the root down to this one, e.g. 2.3.5; with includeRoot
	 *         starting with the line of the root (0 for a service)
	 */
	public String getPath(boolean includeRoot)
	{
		List<String> lines = new ArrayList<>();
		for (InvokeableObservable<?> invokeable = this; invokeable != null; invokeable = invokeable.getParent())
		{
			// The root is the node without a parent, and it is skipped unless includeRoot is set.
			if (invokeable.getParent() != null || includeRoot)
			{
				lines.add(0, Integer.toString(invokeable.getLineNumber()));
			}
		}
		return String.join(".", lines);
	}

	/**
	 * @return whether this invokeable holds child steps
	 */
	public boolean canHaveSteps()
	{
		return false;
	}

	/**
	 * @return the child steps; changing the list changes the Gloop object. Empty (and unmodifiable) for invokeables
	 *         without child steps.
	 */
	public List<StepObservable<?>> getSteps()
	{
		return Collections.emptyList();
	}

	/**
	 * @return the child step at the index
	 */
	public StepObservable<?> getStep(int index)
	{
		return getSteps().get(index);
	}

	/**
	 * Adds a child step at the index (at the end for an index out of range); the Gloop object gets it too
	 *
	 * @throws UnsupportedOperationException if this invokeable holds no child steps
	 */
	public void addStep(int index, StepObservable<?> step)
	{
		List<StepObservable<?>> steps = getSteps();
		// An index out of range appends; on the empty, unmodifiable default list the add throws
		// UnsupportedOperationException.
		steps.add(index < 0 || index > steps.size() ? steps.size() : index, step);
	}

	/**
	 * Removes a child step
	 *
	 * @return the index it had, -1 if it was not a child of this invokeable
	 */
	public int removeStep(StepObservable<?> step)
	{
		List<StepObservable<?>> steps = getSteps();
		int index = steps.indexOf(step);
		if (index >= 0)
		{
			steps.remove(index);
		}
		return index;
	}

	/**
	 * Moves a child step to another index
	 */
	public void moveStep(int oldIndex, int newIndex)
	{
		((IObservableList<StepObservable<?>>) getSteps()).move(oldIndex, newIndex);
	}

	/**
	 * Makes a list of step observables mirrored into a list of Gloop steps
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected <S extends StepObservable<?>> IObservableList<S> createStepList(String propertyName, Class<?> elementType,
		List<? extends Step> gloopSteps)
	{
		// A raw view of the Gloop list, so the mirror can insert steps of any subtype.
		List<Object> steps = (List) gloopSteps;
		return createChildList(propertyName, elementType, new ListMirror<S>()
		{
			@Override
			public void added(int index, S step)
			{
				// The index is clamped to the Gloop list's size in case the two lists differ in
				// length.
				steps.add(Math.min(index, steps.size()), step.getStep());
			}

			@Override
			public void removed(int index, S step)
			{
				// Removes at the same index when the Gloop list holds this step there; otherwise
				// removes it by identity wherever it sits, so a mismatch never drops a different
				// step.
				if (index < steps.size() && steps.get(index) == step.getStep())
				{
					steps.remove(index);
				}
				else
				{
					steps.removeIf(s -> s == step.getStep());
				}
			}
		});
	}

	/**
	 * Fills a list of step observables from the Gloop steps, without mirroring
	 */
	@SuppressWarnings("unchecked")
	protected <S extends StepObservable<?>> void reloadSteps(IObservableList<S> list, List<? extends Step> gloopSteps)
	{
		List<S> children = new ArrayList<>();
		for (Step step : gloopSteps)
		{
			// One observable per Gloop step, in order, each with this as its parent.
			children.add((S) GloopObservableFactory.makeStepObservable(this, step));
		}
		// The list is filled without mirroring, so the Gloop steps are not added a second time.
		reload(list, children);
	}

	@Override
	protected void adopt(Object child)
	{
		// Adopted steps take this as their parent, so their events and paths go through it.
		if (child instanceof InvokeableObservable<?> invokeable)
		{
			invokeable.setParent(this);
		}
	}

	@Override
	protected void release(Object child)
	{
		// Clears the parent only if it is still this one, so a step already moved elsewhere keeps
		// its new parent.
		if (child instanceof InvokeableObservable<?> invokeable && invokeable.getParent() == this)
		{
			invokeable.setParent(null);
		}
	}
}
