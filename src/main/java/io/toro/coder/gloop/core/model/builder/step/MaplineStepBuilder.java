package io.toro.coder.gloop.core.model.builder.step;

import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.gloop.service.step.mapline.MaplineStep;

/**
 * Builds the observable of a new map line.
 */
public final class MaplineStepBuilder
{
	private final MaplineStep line;
	/**
	 * The parent stays null unless parent() is called.
	 */
	private InvokeableObservable<?> parent;

	private MaplineStepBuilder(String[] from, String[] to)
	{
		line = new MaplineStep(from, to);
	}

	/**
	 * @param from the dotted path copied from
	 * @param to the dotted path copied to
	 */
	public static MaplineStepBuilder newLine(String from, String to)
	{
		// The split is on a literal dot: "a.b" gives {"a", "b"}. Empty trailing parts are dropped.
		// Null paths throw.
		return new MaplineStepBuilder(from.split("\\."), to.split("\\.")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Sets the map or invoke step the line is made for (it is not added to its lines)
	 */
	public MaplineStepBuilder parent(InvokeableObservable<?> parent)
	{
		this.parent = parent;
		return this;
	}

	public MaplineStepBuilder priority(int priority)
	{
		line.setPriority(priority);
		return this;
	}

	public MaplineStepObservable<MaplineStep> build()
	{
		// Each call makes a new observable around the same line.
		return new MaplineStepObservable<>(parent, line);
	}
}
