package io.toro.coder.filesystem.resources;

import java.util.Optional;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Where Integrate instances, packages and namespaces lie in the workspace. An Integrate instance is a project
 * whose top folders are its packages; the code of a package lies in its "code" folder and the namespace of a
 * file there is its path below that folder, dotted and without extension: /instance/examples/code/api/Pet.model
 * is "api.Pet" of package "examples". The core package of an instance is named "core".
 */
public final class CoderResourceUtil
{
	public static final String CODE_FOLDER = "code"; //$NON-NLS-1$
	public static final String CORE_PACKAGE = "core"; //$NON-NLS-1$

	/**
	 * Index of the code folder in a workspace path: 0 is the instance, 1 the package, 2 code, e.g.
	 * /instance/examples/code/api.
	 */
	private static final int CODE_SEGMENT = 2;

	private CoderResourceUtil()
	{
	}

	/**
	 * @return the name of the instance of a workspace path, or null for the workspace root
	 */
	public static String getInstanceName(IPath path)
	{
		return path.segmentCount() > 0 ? path.segment(0) : null;
	}

	/**
	 * @return the name of the package of a workspace path, or null if the path is not in a package
	 */
	public static String getIntegratePackageName(IPath path)
	{
		// A project path such as /instance has one segment, so it has no package.
		return path.segmentCount() > 1 ? path.segment(1) : null;
	}

	/**
	 * @return a workspace path relative to its package, e.g. code/api for /instance/examples/code/api
	 */
	public static IPath getPathFromIntegratePackage(IPath path)
	{
		// Drops instance and package and the leading slash, e.g.
		// /instance/examples/code/api/Pet.model gives code/api/Pet.model.
		return path.removeFirstSegments(2).makeRelative();
	}

	public static String getNamespace(IFile file)
	{
		return getNamespace(file.getFullPath());
	}

	public static String getNamespace(String path)
	{
		// A null path has no namespace, like a path outside a code folder.
		return path == null ? "" : getNamespace(new Path(path)); //$NON-NLS-1$
	}

	/**
	 * @return the namespace of a file or folder in the code folder of a package, or "" if the path is not
	 *         below a code folder
	 */
	public static String getNamespace(IPath path)
	{
		// Needs a segment below the code folder: the code folder itself, /instance/examples/code,
		// has three segments and gives "".
		if (path.segmentCount() <= CODE_SEGMENT + 1 || !CODE_FOLDER.equals(path.segment(CODE_SEGMENT)))
		{
			return ""; //$NON-NLS-1$
		}
		// Only the last segment loses its extension, so a folder name with a dot keeps it inside
		// the namespace.
		return String.join(".", path.removeFirstSegments(CODE_SEGMENT + 1).removeFileExtension().segments()); //$NON-NLS-1$
	}

	/**
	 * @return the last segment of a dotted name, e.g. Pet of api.petstore.Pet
	 */
	public static String getNameFromNamespace(String namespace)
	{
		// Without a dot lastIndexOf gives -1 and the whole namespace is returned.
		return namespace == null ? null : namespace.substring(namespace.lastIndexOf('.') + 1);
	}

	/**
	 * @return the path of a namespace relative to the code folder, without extension
	 */
	public static String namespaceToPath(String namespace)
	{
		// A null namespace throws NullPointerException here.
		return namespace.replace('.', '/');
	}

	/**
	 * Looks for the file of a namespace in the given package first, then in the other packages of the instance
	 */
	public static Optional<IResource> findResource(String namespace, String extension, String instanceName,
		String packageName)
	{
		if (namespace == null || namespace.isEmpty() || instanceName == null || instanceName.isEmpty())
		{
			return Optional.empty();
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(instanceName);
		if (!project.isAccessible())
		{
			return Optional.empty();
		}
		IPath path = new Path(namespaceToPath(namespace));
		// Without an extension the path is looked up as it is, so it can match a folder.
		if (extension != null && !extension.isEmpty())
		{
			path = path.addFileExtension(extension);
		}
		if (packageName != null && !packageName.isEmpty())
		{
			// The given package is searched first. findMember gives null where the path is absent.
			IResource resource = project.getFolder(packageName).getFolder(CODE_FOLDER).findMember(path);
			if (resource != null)
			{
				return Optional.of(resource);
			}
		}
		try
		{
			for (IResource member : project.members())
			{
				// The given package was searched already. Other packages are tried in
				// project.members() order and the first match wins.
				if (isIntegratePackage(member) && !member.getName().equals(packageName))
				{
					// The cast holds because isIntegratePackage accepts only folders.
					IResource resource = ((IFolder) member).getFolder(CODE_FOLDER).findMember(path);
					if (resource != null)
					{
						return Optional.of(resource);
					}
				}
			}
		}
		catch (CoreException e)
		{
			// Closed meanwhile
		}
		return Optional.empty();
	}

	/**
	 * @return whether the project is an Integrate instance, i.e. has packages
	 */
	public static boolean isIntegrateInstanceProject(IProject project)
	{
		if (!project.isAccessible())
		{
			return false;
		}
		try
		{
			for (IResource member : project.members())
			{
				if (isIntegratePackage(member))
				{
					return true;
				}
			}
		}
		catch (CoreException e)
		{
			// Closed meanwhile
		}
		return false;
	}

	/**
	 * @return whether the resource is a package: a top folder of a project with a code folder
	 */
	public static boolean isIntegratePackage(IResource resource)
	{
		// Two segments make a direct child of a project, e.g. /instance/examples.
		return resource.getType() == IResource.FOLDER && resource.getFullPath().segmentCount() == 2
			&& ((IFolder) resource).getFolder(CODE_FOLDER).exists();
	}

	public static boolean isIntegrateCorePackage(IResource resource)
	{
		return CORE_PACKAGE.equals(resource.getName()) && isIntegratePackage(resource);
	}

	/**
	 * @return whether the folder lies in the core package
	 */
	public static boolean isIntegrateCorePackageFolder(IFolder folder)
	{
		IPath path = folder.getFullPath();
		// Only folders below a package folder count, so the core package folder itself gives
		// false.
		return path.segmentCount() > 2 && isIntegrateCorePackage(folder.getProject().getFolder(path.segment(1)));
	}

	/**
	 * @return whether the resource is the code folder of a package
	 */
	public static boolean isCodeFolder(IResource resource)
	{
		// Exactly /instance/package/code.
		return resource.getType() == IResource.FOLDER && resource.getFullPath().segmentCount() == CODE_SEGMENT + 1
			&& CODE_FOLDER.equals(resource.getName()) && isIntegratePackage(resource.getParent());
	}

	/**
	 * @return whether the resource is a folder below the code folder of a package
	 */
	public static boolean isCodePackageFolder(IResource resource)
	{
		return resource.getType() == IResource.FOLDER && isInCodeFolder(resource);
	}

	/**
	 * @return whether the file lies below the code folder of a package
	 */
	public static boolean isCodeFile(IFile file)
	{
		return isInCodeFolder(file);
	}

	private static boolean isInCodeFolder(IResource resource)
	{
		IPath path = resource.getFullPath();
		// Strictly below the code folder: the code folder itself is not in it.
		return path.segmentCount() > CODE_SEGMENT + 1 && CODE_FOLDER.equals(path.segment(CODE_SEGMENT))
			&& isIntegratePackage(resource.getProject().getFolder(path.segment(1)));
	}
}
