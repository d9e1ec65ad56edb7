package io.toro.coder.filesystem.api;

/**
 * A file or directory of a file system that is not in the workspace, e.g. the services of an Integrate instance
 */
public interface CoderResource
{
	// The type of directories
	String DIRECTORY = "directory"; //$NON-NLS-1$

	/**
	 * Compared with equals in CoderDirectory.getChild, so a child's name must not be null.
	 */
	String getName();

	/**
	 * @return {@value #DIRECTORY} for directories, else the kind of file
	 */
	String getType();

	/**
	 * @return the slash separated path of this resource in its file system
	 */
	String getLocation();
}
