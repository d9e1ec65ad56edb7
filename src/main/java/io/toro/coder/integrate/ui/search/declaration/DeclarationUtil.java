package io.toro.coder.integrate.ui.search.declaration;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.ui.search.reference.Reference;

import java.util.Map;
import java.util.Optional;

import org.eclipse.core.resources.IFile;

/**
 * Finds the declarations of {@link Reference}s
 */
public final class DeclarationUtil
{
	// The file extension of each kind of reference declared in a file
	private static final Map<String, String> EXTENSIONS = Map.of("gloop", "gloop", "model", "model", "flux", "flux", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		"groovy", "groovy"); //$NON-NLS-1$ //$NON-NLS-2$

	private DeclarationUtil()
	{
	}

	/**
	 * @return the file that declares a reference in the packages of an instance; empty for references not declared
	 *         in a file of the workspace (core services)
	 */
	public static Optional<IFile> findFile(String instanceName, Reference reference)
	{
		// Kinds missing from the map, such as "code", have no file and give empty. A null type
		// throws NullPointerException, since Map.of refuses null keys.
		String extension = EXTENSIONS.get(reference.getType());
		if (extension == null)
		{
			return Optional.empty();
		}
		// Only a file match counts; a folder with that namespace is dropped.
		return CoderResourceUtil.findResource(reference.getNamespace(), extension, instanceName, null)
			.filter(IFile.class::isInstance)
			.map(IFile.class::cast);
	}
}
