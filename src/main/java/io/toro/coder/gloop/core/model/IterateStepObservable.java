package io.toro.coder.gloop.core.model;

import io.toro.gloop.object.GloopContextPath;
import io.toro.gloop.service.step.iterate.IterateStep;

/**
 * Observable of an iterate step: runs its children for each item of the input array, collecting the output array.
 *
 * @param <T> the type of the wrapped step
 */
public class IterateStepObservable<T extends IterateStep> extends NestableExpressionStepObservable<T>
{
	/**
	 * The parent may be null, as for steps made by the builders before a parent is set.
	 */
	public IterateStepObservable(InvokeableObservable<?> parent, T step)
	{
		super(parent, step);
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
	 * @return the path of the input array, null if none is set
	 */
	public String[] getInputPath()
	{
		return toPath(getStep().getInput());
	}

	public void setInputPath(String[] inputPath)
	{
		// The old value is read before the step changes so that the event carries both values.
		// Listeners see the step already changed.
		String[] oldValue = getInputPath();
		getStep().setInput(toContextPath(inputPath));
		// The event carries the array as passed, which may be null while the step holds an empty
		// path.
		firePropertyChange("inputPath", oldValue, inputPath);
	}

	/**
	 * @return the dotted path of the input array, null if none is set
	 */
	public String getInputPathString()
	{
		return toString(getInputPath());
	}

	/**
	 * @return the path of the output array, null if none is set
	 */
	public String[] getOutputPath()
	{
		return toPath(getStep().getOutput());
	}

	public void setOutputPath(String[] outputPath)
	{
		String[] oldValue = getOutputPath();
		getStep().setOutput(toContextPath(outputPath));
		firePropertyChange("outputPath", oldValue, outputPath);
	}

	/**
	 * @return the dotted path of the output array, null if none is set
	 */
	public String getOutputPathString()
	{
		return toString(getOutputPath());
	}

	public boolean isAppend()
	{
		return getStep().isAppend();
	}

	public void setAppend(boolean append)
	{
		boolean oldValue = isAppend();
		getStep().setAppend(append);
		firePropertyChange("append", oldValue, append);
	}

	public int getDelay()
	{
		return getStep().getDelay();
	}

	public void setDelay(int delay)
	{
		int oldValue = getDelay();
		getStep().setDelay(delay);
		firePropertyChange("delay", oldValue, delay);
	}

	public boolean isCloseInputCursor()
	{
		return getStep().isCloseInputCursor();
	}

	public void setCloseInputCursor(boolean closeInputCursor)
	{
		boolean oldValue = isCloseInputCursor();
		getStep().setCloseInputCursor(closeInputCursor);
		firePropertyChange("closeInputCursor", oldValue, closeInputCursor);
	}

	public boolean isCloseOutputCursor()
	{
		return getStep().isCloseOutputCursor();
	}

	public void setCloseOutputCursor(boolean closeOutputCursor)
	{
		boolean oldValue = isCloseOutputCursor();
		getStep().setCloseOutputCursor(closeOutputCursor);
		firePropertyChange("closeOutputCursor", oldValue, closeOutputCursor);
	}

	private static String[] toPath(GloopContextPath path)
	{
		// An empty path reads as null, so that a path set to null also reads back as null.
		return path == null || path.getPath().length == 0 ? null : path.getPath();
	}

	private static GloopContextPath toContextPath(String[] path)
	{
		// The step keeps the path dotted: {"a", "b"} is stored as "a.b", and null as an empty
		// path.
		return new GloopContextPath(path == null ? "" : String.join(".", path));
	}

	private static String toString(String[] path)
	{
		// {"a", "b"} gives "a.b".
		return path == null ? null : String.join(".", path);
	}
}
