package io.toro.coder.gloop.core.model;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.gloop.Gloop;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.AbstractGloopService;

/**
 * Resolves the namespaces of models and services to the .model and .gloop files of the workspace, as seen from a
 * file: first in the file's package, then in the other packages of its Integrate instance. An empty resolver (no
 * file) resolves nothing.
 */
public class CoderGloopResolver implements GloopResolver
{
	public static final String MODEL_EXTENSION = "model"; //$NON-NLS-1$
	public static final String SERVICE_EXTENSION = "gloop"; //$NON-NLS-1$

	/**
	 * Not final, so setFrom can follow a moved file. Null makes the resolver resolve nothing.
	 */
	private IPath from;

	protected CoderGloopResolver(IPath from)
	{
		this.from = from;
	}

	/**
	 * @return a resolver that resolves nothing
	 */
	public static CoderGloopResolver empty()
	{
		return new CoderGloopResolver(null);
	}

	/**
	 * @return a resolver for the references of a file
	 */
	public static CoderGloopResolver from(IFile file)
	{
		return new CoderGloopResolver(file == null ? null : file.getFullPath());
	}

	/**
	 * @return a resolver for the references of a workspace path
	 */
	public static CoderGloopResolver from(IPath path)
	{
		return new CoderGloopResolver(path);
	}

	/**
	 * @return a resolver for the references within an Integrate instance, found in any of its packages
	 */
	public static CoderGloopResolver from(String instanceName)
	{
		// An empty name gives an empty resolver; otherwise e.g. "demo" gives /demo, a path naming
		// no package.
		return new CoderGloopResolver(instanceName == null || instanceName.isEmpty() ? null
			: IPath.ROOT.append(instanceName));
	}

	/**
	 * Sets the workspace path references are resolved from, e.g. after the file was moved
	 */
	public void setFrom(IPath from)
	{
		this.from = from;
	}

	public IPath getFrom()
	{
		return from;
	}

	/**
	 * @return the name of the Integrate instance (project) references are resolved in, null for an empty resolver
	 */
	public String getRoot()
	{
		return from == null ? null : CoderResourceUtil.getInstanceName(from);
	}

	/**
	 * @return the name of the package references are first resolved in, null if there is none
	 */
	public String getIntegratePackageName()
	{
		return from == null ? null : CoderResourceUtil.getIntegratePackageName(from);
	}

	/**
	 * @return the file of a namespace with the extension, if it exists
	 */
	public Optional<IFile> findFile(String namespace, String extension)
	{
		if (from == null)
		{
			return Optional.empty();
		}
		// Only files count; a folder matching the namespace and extension is ignored.
		return CoderResourceUtil.findResource(namespace, extension, getRoot(), getIntegratePackageName())
			.filter(resource -> resource.getType() == IResource.FILE)
			.map(IFile.class::cast);
	}

	/**
	 * Reads the model of a namespace, loading the models it references
	 *
	 * @throws GloopException if there is no such model or it cannot be read
	 */
	@Override
	public GloopModel resolveModel(String namespace) throws GloopException
	{
		IFile file = findFile(namespace, MODEL_EXTENSION)
			.orElseThrow(() -> new GloopException("Model not found: " + namespace)); //$NON-NLS-1$
		// Passing this resolver lets the models this model references resolve from the same place.
		return GloopModel.unmarshall(read(file), this);
	}

	/**
	 * Reads the service of a namespace, loading the models it references
	 *
	 * @throws GloopException if there is no such service or it cannot be read
	 */
	@Override
	public AbstractGloopService resolveService(String namespace) throws GloopException
	{
		IFile file = findFile(namespace, SERVICE_EXTENSION)
			.orElseThrow(() -> new GloopException("Service not found: " + namespace)); //$NON-NLS-1$
		String content = read(file);
		// The resolver Gloop uses is global. Swapping it under the Gloop class lock keeps other
		// callers locking the same object from seeing this one; the lock is reentrant, so a
		// service resolved while unmarshalling still works. The previous resolver is restored even
		// on failure.
		synchronized (Gloop.class)
		{
			GloopResolver previous = Gloop.getResolver();
			Gloop.setResolver(this);
			try
			{
				AbstractGloopService service = AbstractGloopService.unmarshall(content);
				// A file without a name takes the namespace as its name.
				if (service.getName() == null)
				{
					service.setName(namespace);
				}
				return service;
			}
			finally
			{
				Gloop.setResolver(previous);
			}
		}
	}

	private static String read(IFile file) throws GloopException
	{
		// force=true reads the file even if the workspace is out of sync with the disk.
		try (InputStream in = file.getContents(true))
		{
			Charset charset;
			try
			{
				// A missing or unknown charset name falls back to UTF-8; forName also throws
				// IllegalArgumentException for null.
				charset = Charset.forName(file.getCharset());
			}
			catch (CoreException | IllegalArgumentException e)
			{
				charset = StandardCharsets.UTF_8;
			}
			return new String(in.readAllBytes(), charset);
		}
		catch (CoreException | IOException e)
		{
			throw new GloopException("Failed to read " + file.getFullPath(), e); //$NON-NLS-1$
		}
	}

	@Override
	public String toString()
	{
		return "CoderGloopResolver[" + from + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
