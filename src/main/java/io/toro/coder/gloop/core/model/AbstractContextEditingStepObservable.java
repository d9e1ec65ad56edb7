package io.toro.coder.gloop.core.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.databinding.observable.list.IObservableList;

import io.toro.gloop.service.step.contextediting.AbstractContextEditingStep;
import io.toro.gloop.service.step.contextediting.DeclaredVariable;

/**
 * Observable of a step that edits the context (map, invoke and Gloovy steps): it declares variables
 * ({@link #getDeclaredVariables()}, fired as "declaredVariables") and unloads paths ({@link #getRemovedVariables()},
 * fired as "removedVariables"), both kept in step with the Gloop step.
 *
 * @param <T> the type of the wrapped step
 */
public abstract class AbstractContextEditingStepObservable<T extends AbstractContextEditingStep> extends StepObservable<T>
{
	private final IObservableList<DeclaredVariableObservable> declaredVariables;
	private final IObservableList<String[]> removedVariables;

	/**
	 * Both lists are filled from the step after their mirrors exist; each mirror writes changes of
	 * its list back into the step's own lists.
	 */
	protected AbstractContextEditingStepObservable(InvokeableObservable<?> parent, T step)
	{
		super(parent, step);
		declaredVariables = createChildList("declaredVariables", DeclaredVariableObservable.class,
			new ListMirror<DeclaredVariableObservable>()
			{
				@Override
				public void added(int index, DeclaredVariableObservable variable)
				{
					List<DeclaredVariable> variables = getStep().getAddedVariables();
					// The step's list may be shorter than the observable list, so the index is
					// clamped to append instead of throwing.
					variables.add(Math.min(index, variables.size()), variable.getDeclaredVariable());
				}

				@Override
				public void removed(int index, DeclaredVariableObservable variable)
				{
					// Removes by identity and ignores the index, so the declaration is found
					// wherever it sits in the step; an equal but distinct declaration stays.
					getStep().getAddedVariables().removeIf(v -> v == variable.getDeclaredVariable());
				}
			});
		removedVariables = createChildList("removedVariables", String[].class, new ListMirror<String[]>()
		{
			@Override
			public void added(int index, String[] path)
			{
				List<String[]> paths = getStep().getRemovedVariables();
				paths.add(Math.min(index, paths.size()), path);
			}

			@Override
			public void removed(int index, String[] path)
			{
				List<String[]> paths = getStep().getRemovedVariables();
				// Arrays match only by identity here. The index is tried first; if another entry
				// sits there, every occurrence of this very array is removed instead.
				if (index < paths.size() && paths.get(index) == path)
				{
					paths.remove(index);
				}
				else
				{
					paths.removeIf(p -> p == path);
				}
			}
		});
		// Filling goes through reload without mirroring, else the step's own entries would be
		// added to it a second time; events are held so building fires nothing upward.
		withoutEvents(() -> {
			List<DeclaredVariableObservable> variables = new ArrayList<>();
			for (DeclaredVariable variable : step.getAddedVariables())
			{
				variables.add(new DeclaredVariableObservable(this, variable));
			}
			reload(declaredVariables, variables);
			reload(removedVariables, step.getRemovedVariables());
		});
	}

	/**
	 * @return the wrapped step (declared again so that raw uses of this type see its step type)
	 */
	@Override
	public T getStep()
	{
		return super.getStep();
	}

	/**
	 * @return the declarations of variables; changing the list changes the step
	 */
	public IObservableList<DeclaredVariableObservable> getDeclaredVariables()
	{
		return declaredVariables;
	}

	/**
	 * @return the paths of the unloaded (removed) properties; changing the list changes the step
	 */
	public IObservableList<String[]> getRemovedVariables()
	{
		return removedVariables;
	}

	/**
	 * Adds a declaration at the index (at the end for an index out of range); the step gets it too
	 */
	public void addDeclaredVariable(int index, DeclaredVariableObservable variable)
	{
		// Out-of-range indices append, since the list itself would throw for them.
		declaredVariables.add(index < 0 || index > declaredVariables.size() ? declaredVariables.size() : index, variable);
	}

	/**
	 * Removes a declaration
	 *
	 * @return the index it had, -1 if it was not a declaration of this step
	 */
	public int removeDeclaredVariable(DeclaredVariableObservable variable)
	{
		int index = declaredVariables.indexOf(variable);
		if (index >= 0)
		{
			declaredVariables.remove(index);
		}
		return index;
	}

	/**
	 * @return the declaration of the target path (null or empty for the root), null if there is none
	 */
	public DeclaredVariableObservable findDeclaredVariable(String[] targetPath)
	{
		for (DeclaredVariableObservable variable : declaredVariables)
		{
			if (DeclaredVariableObservable.samePath(variable.getTargetPath(), targetPath))
			{
				return variable;
			}
		}
		return null;
	}

	/**
	 * Adds an unloaded path at the index (at the end for an index out of range); the step gets it too
	 */
	public void addRemovedVariable(int index, String[] path)
	{
		removedVariables.add(index < 0 || index > removedVariables.size() ? removedVariables.size() : index, path);
	}

	/**
	 * Removes an unloaded path (compared by content)
	 *
	 * @return the index it had, -1 if it was not unloaded by this step
	 */
	public int removeRemovedVariable(String[] path)
	{
		// Matches by content, so a newly built array equal to a stored path works; only the first
		// match is removed. The mirror then gets the stored array, so its identity test succeeds.
		for (int i = 0; i < removedVariables.size(); i++)
		{
			if (DeclaredVariableObservable.samePath(removedVariables.get(i), path))
			{
				removedVariables.remove(i);
				return i;
			}
		}
		return -1;
	}

	@Override
	protected void adopt(Object child)
	{
		super.adopt(child);
		if (child instanceof DeclaredVariableObservable variable)
		{
			variable.setParentStep(this);
		}
	}

	@Override
	protected void release(Object child)
	{
		super.release(child);
		// Clears the parent only if no other step has adopted the declaration since, e.g. after a
		// move to another step.
		if (child instanceof DeclaredVariableObservable variable && variable.getParentStep() == this)
		{
			variable.setParentStep(null);
		}
	}
}
