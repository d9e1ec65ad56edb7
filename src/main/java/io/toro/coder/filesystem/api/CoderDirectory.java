package io.toro.coder.filesystem.api;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A directory of a {@link CoderResource} file system
 */
public interface CoderDirectory extends CoderResource
{
	@Override
	default String getType()
	{
		return DIRECTORY;
	}

	List<CoderResource> getChildren();

	/**
	 * @return the child named name, or null if there is none
	 */
	default CoderResource getChild(String name)
	{
		// If names repeat, the first child in getChildren order is returned.
		return getChildren().stream()
			.filter(child -> child.getName().equals(name))
			.findFirst()
			.orElse(null);
	}

	default List<CoderDirectory> getDirectories()
	{
		return getChildren().stream()
			.filter(CoderDirectory.class::isInstance)
			.map(CoderDirectory.class::cast)
			.collect(Collectors.toList());
	}

	default List<CoderResource> getFiles()
	{
		// Anything that is not a CoderDirectory counts as a file, whatever its getType says.
		return getChildren().stream()
			.filter(child -> !(child instanceof CoderDirectory))
			.collect(Collectors.toList());
	}
}
