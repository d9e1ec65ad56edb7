package io.toro.coder.gloop.core.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.databinding.observable.list.IObservableList;

import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.service.step.contextediting.DeclaredVariable;

/**
 * Observable of the variables a context editing step declares under one target path. The declared objects
 * ({@link #getVariables()}, fired as "variables") are kept in step with the Gloop declaration.
 */
public class DeclaredVariableObservable extends AbstractGloopObservable
{
	private final DeclaredVariable declaredVariable;
	/**
	 * Set by the owning step's adopt and release; null outside a step, and then events go no
	 * further up.
	 */
	private AbstractContextEditingStepObservable<?> parentStep;
	private final IObservableList<GloopObjectObservable<?>> variables;

	public DeclaredVariableObservable(AbstractContextEditingStepObservable<?> parentStep, DeclaredVariable declaredVariable)
	{
		this.parentStep = parentStep;
		this.declaredVariable = declaredVariable;
		variables = createChildList("variables", GloopObjectObservable.class, new ListMirror<GloopObjectObservable<?>>()
		{
			@Override
			public void added(int index, GloopObjectObservable<?> object)
			{
				List<GloopObject<?>> objects = declaredVariable.getVariables();
				// Clamped so a declaration list shorter than the observable list gets an append
				// instead of an exception.
				objects.add(Math.min(index, objects.size()), object.getGloopObject());
			}

			@Override
			public void removed(int index, GloopObjectObservable<?> object)
			{
				// Removed by identity, ignoring the index; every reference to the same object
				// goes.
				declaredVariable.<GloopObject<?>>getVariables().removeIf(o -> o == object.getGloopObject());
			}
		});
		// Filled through reload, so objects already in the declaration are not added to it again.
		withoutEvents(() -> {
			List<GloopObjectObservable<?>> objects = new ArrayList<>();
			for (GloopObject<?> object : declaredVariable.<GloopObject<?>>getVariables())
			{
				// Made without a parent; adopt then links each object to this declaration.
				objects.add(GloopObservableFactory.makeObservable(null, object));
			}
			reload(variables, objects);
		});
	}

	/**
	 * Makes a new, empty declaration under the target path
	 */
	public DeclaredVariableObservable(String[] targetPath)
	{
		// No step yet; adding it to a step's list sets one through adopt.
		this(null, new DeclaredVariable(targetPath));
	}

	/**
	 * @return the wrapped declaration
	 */
	public DeclaredVariable getDeclaredVariable()
	{
		return declaredVariable;
	}

	/**
	 * @return the step declaring the variables
	 */
	public AbstractContextEditingStepObservable<?> getParentStep()
	{
		return parentStep;
	}

	void setParentStep(AbstractContextEditingStepObservable<?> parentStep)
	{
		this.parentStep = parentStep;
	}

	@Override
	protected AbstractGloopObservable getEventParent()
	{
		return parentStep;
	}

	/**
	 * @return the path of the model the variables are declared in, null or empty for the root of the context
	 */
	public String[] getTargetPath()
	{
		return declaredVariable.getPath();
	}

	public void setTargetPath(String[] targetPath)
	{
		String[] oldValue = getTargetPath();
		declaredVariable.setPath(targetPath);
		firePropertyChange("targetPath", oldValue, targetPath);
	}

	/**
	 * @return the declared objects; changing the list changes the declaration
	 */
	public IObservableList<GloopObjectObservable<?>> getVariables()
	{
		return variables;
	}

	/**
	 * Adds a declared object at the index (at the end for an index out of range)
	 */
	public void addVariable(int index, GloopObjectObservable<?> object)
	{
		variables.add(index < 0 || index > variables.size() ? variables.size() : index, object);
	}

	/**
	 * Removes a declared object
	 *
	 * @return the index it had, -1 if it was not declared here
	 */
	public int removeVariable(GloopObjectObservable<?> object)
	{
		int index = variables.indexOf(object);
		if (index >= 0)
		{
			variables.remove(index);
		}
		return index;
	}

	/**
	 * @return the dotted context path of a declared object: the target path, then its name
	 */
	public String getPath(GloopObjectObservable<?> object)
	{
		List<String> path = new ArrayList<>();
		// A null or empty target path means the root, e.g. target order, lines with name qty gives
		// order.lines.qty, at the root just qty.
		if (getTargetPath() != null)
		{
			path.addAll(Arrays.asList(getTargetPath()));
		}
		path.add(object.getName());
		return String.join(".", path);
	}

	@Override
	protected void adopt(Object child)
	{
		if (child instanceof GloopObjectObservable<?> object)
		{
			object.setDeclaredVariable(this);
		}
	}

	@Override
	protected void release(Object child)
	{
		// Left alone if another declaration has adopted the object since.
		if (child instanceof GloopObjectObservable<?> object && object.getDeclaredVariable() == this)
		{
			object.setDeclaredVariable(null);
		}
	}

	static boolean samePath(String[] path, String[] other)
	{
		// Null and empty both mean the root, so samePath(null, new String[0]) is true; elements
		// compare with equals.
		return Arrays.equals(path == null ? new String[0] : path, other == null ? new String[0] : other);
	}
}
