package io.toro.coder.dependency;

import io.toro.coder.filesystem.resources.CoderResourceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Resolves the files that an Integrate package refers to (services, models...) among the packages of its
 * instance in the workspace. The packages a package depends on are given by the subclass; the core package is
 * available to all packages.
 */
public abstract class DependencyResolver
{
	/**
	 * @param instanceName the name of the Integrate instance project
	 * @param packageName the referring package
	 * @param path the path of the file relative to the code folder of a package
	 */
	public Resolution resolveDependency(String instanceName, String packageName, IPath path)
	{
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(instanceName);
		// A closed or missing project has no packages to search.
		if (!project.isAccessible())
		{
			return new Resolution(Resolution.Status.NOT_FOUND, null);
		}
		// The referring package's own file wins over any other package.
		Optional<IResource> own = findInPackage(project, packageName, path);
		if (own.isPresent())
		{
			return new Resolution(Resolution.Status.RESOLVED, own.get().getFullPath());
		}
		// Asked once, before scanning the other packages.
		Collection<String> dependencies = getDependencies(instanceName, packageName);
		IResource missing = null;
		for (String otherPackage : getPackageNames(project))
		{
			// Already searched above.
			if (otherPackage.equals(packageName))
			{
				continue;
			}
			Optional<IResource> found = findInPackage(project, otherPackage, path);
			if (found.isPresent())
			{
				// The core package counts as a dependency of every package.
				if (CoderResourceUtil.CORE_PACKAGE.equals(otherPackage) || dependencies.contains(otherPackage))
				{
					return new Resolution(Resolution.Status.RESOLVED, found.get().getFullPath());
				}
				// Keeps the first package found outside the dependencies, in member order, to
				// report as missing. The scan goes on because a later package may be a dependency.
				if (missing == null)
				{
					missing = found.get();
				}
			}
		}
		return missing != null
			? new Resolution(Resolution.Status.MISSING_DEPENDENCY, missing.getFullPath())
			: new Resolution(Resolution.Status.NOT_FOUND, null);
	}

	/**
	 * @return the names of the packages that packageName of instanceName depends on
	 */
	protected abstract Collection<String> getDependencies(String instanceName, String packageName);

	private Optional<IResource> findInPackage(IProject project, String packageName, IPath path)
	{
		// Without a package name there is no folder to search.
		if (packageName == null || packageName.isEmpty())
		{
			return Optional.empty();
		}
		IResource resource = project.getFolder(packageName).getFolder(CoderResourceUtil.CODE_FOLDER).findMember(path);
		// findMember gives null for an absent path. Only existing resources count as found.
		return Optional.ofNullable(resource).filter(IResource::exists);
	}

	private List<String> getPackageNames(IProject project)
	{
		List<String> names = new ArrayList<>();
		try
		{
			for (IResource member : project.members())
			{
				// Only top folders with a code folder are packages.
				if (member instanceof IFolder && CoderResourceUtil.isIntegratePackage(member))
				{
					names.add(member.getName());
				}
			}
		}
		catch (CoreException e)
		{
			// Not accessible any more: no other packages
		}
		return names;
	}
}
