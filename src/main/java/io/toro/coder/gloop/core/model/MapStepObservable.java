package io.toro.coder.gloop.core.model;

import org.eclipse.core.databinding.observable.list.IObservableList;

import io.toro.gloop.service.step.map.MapStep;

/**
 * Observable of a map step: its map lines and set steps ({@link #getLines()}, fired as "lines"), declared and
 * unloaded variables.
 */
public class MapStepObservable extends AbstractContextEditingStepObservable<MapStep>
{
	private final IObservableList<MaplineStepObservable<?>> lines;

	public MapStepObservable(InvokeableObservable<?> parent, MapStep step)
	{
		super(parent, step);
		// The list is bound to the step's lines, so changing it changes the step.
		lines = createStepList("lines", MaplineStepObservable.class, step.getLines());
		// Loading the existing lines fires no events, so building the observable reports no
		// changes.
		withoutEvents(() -> reloadSteps(lines, step.getLines()));
	}

	/**
	 * @return the map lines and set steps; changing the list changes the step
	 */
	public IObservableList<MaplineStepObservable<?>> getLines()
	{
		return lines;
	}

	/**
	 * Adds a line at the index (at the end for an index out of range); the step gets it too
	 */
	public void addLine(int index, MaplineStepObservable<?> line)
	{
		// -1 or any index past the end appends: with 3 lines, index 7 becomes 3.
		lines.add(index < 0 || index > lines.size() ? lines.size() : index, line);
	}

	/**
	 * Removes a line
	 *
	 * @return the index it had, -1 if it was not a line of this step
	 */
	public int removeLine(MaplineStepObservable<?> line)
	{
		// Lines are found by the equality of the list.
		int index = lines.indexOf(line);
		if (index >= 0)
		{
			lines.remove(index);
		}
		return index;
	}
}
