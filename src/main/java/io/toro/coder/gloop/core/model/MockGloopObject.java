package io.toro.coder.gloop.core.model;

/**
 * A choice that stands among Gloop objects without being one, such as "None".
 */
public class MockGloopObject
{
	private final String name;

	public MockGloopObject(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
