package io.toro.coder.gloop.core.indexing;

import io.toro.coder.filesystem.api.CoderDirectory;
import io.toro.coder.filesystem.api.CoderResource;
import io.toro.coder.filesystem.resources.CoderResourceUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * A directory of the core services of an Integrate instance: a view of the code folder of its core package, where
 * /instance/core/Services/io/toro/integrate stands for /instance/core/code/io/toro/integrate. Its children are the
 * sub folders and the Groovy files, read from the workspace when asked for.
 */
final class CoreServicesDirectory implements CoderDirectory
{
	static final String SERVICES_NAME = "services"; //$NON-NLS-1$
	static final String SERVICES_SEGMENT = "Services"; //$NON-NLS-1$
	static final String GROOVY_EXTENSION = "groovy"; //$NON-NLS-1$

	private final String name;
	private final IPath location;

	private CoreServicesDirectory(String name, IPath location)
	{
		this.name = name;
		this.location = location;
	}

	/**
	 * @return the top directory, named "services", of the core services of an instance
	 */
	static CoreServicesDirectory of(String instanceName)
	{
		return new CoreServicesDirectory(SERVICES_NAME,
			Path.ROOT.append(instanceName).append(CoderResourceUtil.CORE_PACKAGE).append(SERVICES_SEGMENT));
	}

	/**
	 * @return whether the location lies in the core services of an instance
	 */
	static boolean isCoreServicesLocation(IPath location)
	{
		// Segment 0 is the instance, 1 the core package and 2 "Services". For example,
		// /instance/core/Services/io matches.
		return location.segmentCount() >= 3 && CoderResourceUtil.CORE_PACKAGE.equals(location.segment(1))
			&& SERVICES_SEGMENT.equals(location.segment(2));
	}

	/**
	 * @return the workspace path that a core services location stands for
	 */
	static IPath toWorkspacePath(IPath location)
	{
		// For example, /instance/core/Services/io/toro becomes /instance/core/code/io/toro.
		return location.uptoSegment(2).append(CoderResourceUtil.CODE_FOLDER).append(location.removeFirstSegments(3));
	}

	IFolder getFolder()
	{
		return ResourcesPlugin.getWorkspace().getRoot().getFolder(toWorkspacePath(location));
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getLocation()
	{
		return location.toString();
	}

	@Override
	public List<CoderResource> getChildren()
	{
		List<CoderResource> children = new ArrayList<>();
		IContainer folder = getFolder();
		if (!folder.isAccessible())
		{
			// A missing or closed folder has no children.
			return children;
		}
		try
		{
			for (IResource member : folder.members())
			{
				if (member instanceof IFolder)
				{
					// Children keep the Services form of the location, not the workspace path.
					children.add(new CoreServicesDirectory(member.getName(), location.append(member.getName())));
				}
				else if (member instanceof IFile && GROOVY_EXTENSION.equals(member.getFileExtension()))
				{
					// Files other than .groovy are left out.
					children.add(new ServicesFile(member.getName(), location.append(member.getName()).toString()));
				}
			}
		}
		catch (CoreException e)
		{
			// Closed or deleted meanwhile
		}
		return children;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality is by location only; the name plays no part.
		return obj instanceof CoreServicesDirectory other && location.equals(other.location);
	}

	@Override
	public int hashCode()
	{
		return location.hashCode();
	}

	@Override
	public String toString()
	{
		return getLocation();
	}

	/**
	 * A Groovy file of the core services
	 */
	private record ServicesFile(String name, String location) implements CoderResource
	{
		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public String getType()
		{
			return GROOVY_EXTENSION;
		}

		@Override
		public String getLocation()
		{
			return location;
		}
	}
}
