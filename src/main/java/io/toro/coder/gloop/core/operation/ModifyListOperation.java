package io.toro.coder.gloop.core.operation;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds an array, such as the path of an unloaded property, to a list or removes the arrays matching it. Arrays
 * compare by identity, so a matcher tells which elements of the list stand for the array.
 *
 * @param <T> the component type of the arrays, e.g. String for paths
 */
public class ModifyListOperation<T> extends ChangeOperation
{
	/**
	 * Tells whether an element of the list stands for the array of the operation
	 *
	 * @param <E> the component type of the arrays
	 */
	@FunctionalInterface
	public interface ElementMatcher<E>
	{
		boolean matches(E[] element);
	}

	private final List<T[]> list;
	private final T[] element;
	private final boolean add;
	private final ElementMatcher<T> matcher;

	/**
	 * @param add true to append the element unless an element of the list matches, false to remove the elements
	 *            matching
	 */
	public ModifyListOperation(String label, List<T[]> list, T[] element, boolean add, ElementMatcher<T> matcher)
	{
		super(label);
		this.list = list;
		this.element = element;
		this.add = add;
		this.matcher = matcher;
	}

	@Override
	protected void plan(Changes changes)
	{
		// Matches are gathered before any change is planned, so every matching element is removed,
		// not just the first, and an add is planned only when none matches at all.
		List<T[]> matching = new ArrayList<>();
		for (T[] e : list)
		{
			if (matcher.matches(e))
			{
				matching.add(e);
			}
		}
		// Adding when a matching element is already there plans nothing, so adding the same path
		// twice leaves one entry.
		if (!add)
		{
			matching.forEach(e -> changes.remove(list, e));
		}
		else if (matching.isEmpty())
		{
			changes.add(list, -1, element);
		}
	}
}
