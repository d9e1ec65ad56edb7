package io.toro.coder.gloop.core.model;

/**
 * A node of the tree of a Gloop model: a Gloop object ({@link GloopObjectObservable}) or an item of an array
 * ({@link GloopArrayItem}).
 */
public abstract class GloopPropertyObservable extends AbstractGloopObservable
{
	/**
	 * @return the model holding the object, or the array holding the item; null for a root
	 */
	public abstract GloopObjectObservable<?> getParent();

	/**
	 * @return the name of the object, or name[index] for an array item
	 */
	public abstract String getName();

	/**
	 * The value after conversion; text given to setValue is returned parsed, not as the original
	 * text.
	 */
	public abstract Object getValue();

	/**
	 * Sets the value, converted to the type (text is parsed)
	 *
	 * @throws IllegalArgumentException if the value does not convert
	 */
	public abstract void setValue(Object value);

	/**
	 * @return the dotted path from the root model down to this node; with includeRoot starting with the root
	 *         model's name
	 */
	public abstract String getPath(boolean includeRoot);

	/**
	 * Same as {@code getPath(true)}
	 */
	public String getPath()
	{
		// Includes the root model's name; use getPath(false) for the path below the root.
		return getPath(true);
	}
}
