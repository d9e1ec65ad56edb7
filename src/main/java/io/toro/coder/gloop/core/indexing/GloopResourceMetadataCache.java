package io.toro.coder.gloop.core.indexing;

import io.toro.coder.filesystem.api.CoderDirectory;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.gloop.develop.model.FluxServiceMetadata;
import io.toro.gloop.develop.model.GloopCodeServiceMetadata;
import io.toro.gloop.develop.model.GloopServiceDetails;
import io.toro.gloop.develop.model.GloopServiceGroup;
import io.toro.gloop.develop.model.GloopServiceMetadata;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.service.AbstractGloopService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The metadata of the services of the workspace's Integrate instances: Gloop services (.gloop files), Flux services
 * (.flux files) and code services (the public methods of the public classes of the .groovy files in the code
 * folders of the packages; those of the core package are the instance's core services). Metadata is read from a
 * file when first asked for and kept until the file, or for Gloop services a model of the instance, changes; each
 * change posts the event {@value #TOPIC_METADATA_CHANGED} with the workspace path of the service file as
 * "servicePath". An OSGi service (declarative services component).
 */
public class GloopResourceMetadataCache implements IResourceChangeListener
{
	public static final String TOPIC_METADATA_CHANGED = "coder/gloop/metadataChanged"; //$NON-NLS-1$
	public static final String PROPERTY_SERVICE_PATH = "servicePath"; //$NON-NLS-1$

	private static final Logger logger = LoggerFactory.getLogger(GloopResourceMetadataCache.class);

	private static final String GLOOP_EXTENSION = CoderGloopResolver.SERVICE_EXTENSION;
	private static final String MODEL_EXTENSION = CoderGloopResolver.MODEL_EXTENSION;
	private static final String FLUX_EXTENSION = "flux"; //$NON-NLS-1$
	private static final String GROOVY_EXTENSION = CoreServicesDirectory.GROOVY_EXTENSION;

	/**
	 * All three maps are keyed by the workspace full path of the file, so forget can drop a path
	 * from each.
	 */
	private final Map<IPath, GloopServiceMetadata> gloopServices = new ConcurrentHashMap<>();
	private final Map<IPath, FluxServiceMetadata> fluxServices = new ConcurrentHashMap<>();
	private final Map<IPath, List<GloopServiceGroup>> serviceGroups = new ConcurrentHashMap<>();

	// Set by declarative services
	private volatile EventAdmin eventAdmin;

	protected void activate()
	{
		// POST_CHANGE delivers deltas after the workspace has applied them, so files are read in
		// their new state.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
	}

	protected void deactivate()
	{
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		// Cleared so that a reactivated component reads every file anew.
		gloopServices.clear();
		fluxServices.clear();
		serviceGroups.clear();
	}

	/**
	 * @return the metadata of a .gloop file, named after its namespace; without input and output if the file can't
	 *         be read
	 */
	public GloopServiceMetadata getGloopServiceMetadata(IFile file)
	{
		// A file that fails to read is cached with its empty metadata too, until it changes or is
		// cleared.
		return gloopServices.computeIfAbsent(file.getFullPath(), path -> readGloopServiceMetadata(file));
	}

	/**
	 * @return the metadata of the Gloop services of every package of an instance
	 */
	public List<GloopServiceMetadata> getGloopServiceMetadata(String instanceName)
	{
		return findCodeFiles(instanceName, GLOOP_EXTENSION).stream().map(this::getGloopServiceMetadata).toList();
	}

	/**
	 * @return the service of a .gloop file, read anew, or null if it can't be read
	 */
	public GloopServiceDetails getGloopServiceDetails(IFile file)
	{
		try
		{
			// Not cached: every call reads the file again.
			return new GloopServiceDetails(readService(file));
		}
		catch (GloopException e)
		{
			logger.warn("Failed to read Gloop service {}", file.getFullPath(), e); //$NON-NLS-1$
			return null;
		}
	}

	/**
	 * @return the metadata of a .flux file: its namespace (the Flux format is not read: no input or output)
	 */
	public FluxServiceMetadata getFluxServiceMetadata(IFile file)
	{
		// Only the namespace is kept, so this never fails and never reads the file.
		return fluxServices.computeIfAbsent(file.getFullPath(),
			path -> new FluxServiceMetadata(CoderResourceUtil.getNamespace(file), null, null, null));
	}

	/**
	 * @return the metadata of the Flux services of every package of an instance
	 */
	public List<FluxServiceMetadata> getFluxServiceMetadata(String instanceName)
	{
		return findCodeFiles(instanceName, FLUX_EXTENSION).stream().map(this::getFluxServiceMetadata).toList();
	}

	/**
	 * @return the service groups (public classes) of a .groovy file, empty if it doesn't compile
	 */
	public List<GloopServiceGroup> getGroovyServiceGroups(IFile file)
	{
		return serviceGroups.computeIfAbsent(file.getFullPath(), path -> readServiceGroups(file));
	}

	/**
	 * @return the code services (methods of the service groups) of every package of an instance
	 */
	public List<GloopCodeServiceMetadata> getCodeMetadata(String instanceName)
	{
		return findCodeFiles(instanceName, GROOVY_EXTENSION).stream()
			.flatMap(file -> getGroovyServiceGroups(file).stream())
			.flatMap(group -> group.getMethods().stream())
			.toList();
	}

	/**
	 * @return the top directory, named "services", of the core services of the instance of a resource
	 */
	public CoderDirectory getCoreServices(IResource resource)
	{
		return CoreServicesDirectory.of(resource.getProject().getName());
	}

	/**
	 * @return the top directory, named "services", of the core services of an instance
	 */
	public CoderDirectory getCoreServices(IntegrateInstance instance)
	{
		return CoreServicesDirectory.of(instance.getName());
	}

	/**
	 * @return the top directory, named "services", of the core services of the instance of a location
	 */
	public CoderDirectory getCoreServices(String location)
	{
		// Segment 0 of a location is the instance name.
		return CoreServicesDirectory.of(new Path(location).segment(0));
	}

	/**
	 * @return the service groups in a directory of core services
	 */
	public List<GloopServiceGroup> getGloopServiceGroups(CoderDirectory directory)
	{
		return getServiceGroups(directory.getLocation());
	}

	/**
	 * Finds a service group by its simple class name at a location: a workspace .groovy file or a directory of core
	 * services (e.g. /instance/core/Services/io/toro/integrate)
	 */
	public Optional<GloopServiceGroup> findServiceGroup(String location, String serviceGroupName)
	{
		return getServiceGroups(location).stream()
			.filter(group -> group.getName().equals(serviceGroupName))
			.findFirst();
	}

	/**
	 * Finds a method by name and parameter type names in a service group at a location, see
	 * {@link #findServiceGroup(String, String)}
	 */
	public Optional<GloopCodeServiceMetadata> findMethod(String location, String serviceGroupName, String methodName,
		List<String> parameters)
	{
		return findServiceGroup(location, serviceGroupName).stream()
			.flatMap(group -> group.getMethods().stream())
			.filter(method -> method.getMethodName().equals(methodName)
				&& Objects.equals(method.getParameters(), parameters))
			.findFirst();
	}

	/**
	 * Forgets the metadata of a file: it is read again when next asked for
	 */
	public void clearMetadata(IFile file)
	{
		forget(file.getFullPath());
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event)
	{
		if (event.getDelta() == null)
		{
			return;
		}
		// A set, so a path found more than once, for example in several maps, posts one event.
		Set<IPath> changed = ConcurrentHashMap.newKeySet();
		try
		{
			// If the visit fails part way, the paths collected so far are still posted.
			event.getDelta().accept(delta -> visit(delta, changed));
		}
		catch (CoreException e)
		{
			logger.error("Failed to update the Gloop service metadata", e); //$NON-NLS-1$
		}
		changed.forEach(this::postChanged);
	}

	private boolean visit(IResourceDelta delta, Set<IPath> changed)
	{
		IResource resource = delta.getResource();
		// A removed, opened or closed project drops every entry below it. Its children are not
		// visited.
		if (resource.getType() == IResource.PROJECT && (delta.getKind() == IResourceDelta.REMOVED
			|| (delta.getFlags() & IResourceDelta.OPEN) != 0))
		{
			changed.addAll(forgetAll(resource.getFullPath()));
			return false;
		}
		if (resource.getType() != IResource.FILE)
		{
			// The root, projects and folders are descended into.
			return true;
		}
		// A change without new content, for example to markers only, leaves the metadata valid.
		if (delta.getKind() == IResourceDelta.CHANGED && (delta.getFlags() & IResourceDelta.CONTENT) == 0
			&& (delta.getFlags() & IResourceDelta.REPLACED) == 0)
		{
			return false;
		}
		String extension = resource.getFileExtension();
		if (GLOOP_EXTENSION.equals(extension) || FLUX_EXTENSION.equals(extension)
			|| (GROOVY_EXTENSION.equals(extension) && (CoderResourceUtil.isCodeFile((IFile) resource)
				|| serviceGroups.containsKey(resource.getFullPath()))))
		{
			forget(resource.getFullPath());
			changed.add(resource.getFullPath());
		}
		else if (MODEL_EXTENSION.equals(extension))
		{
			// Gloop service metadata holds the models it references
			IPath project = resource.getProject().getFullPath();
			gloopServices.keySet().stream().filter(project::isPrefixOf).toList().forEach(path ->
			{
				gloopServices.remove(path);
				changed.add(path);
			});
		}
		return false;
	}

	private void forget(IPath path)
	{
		gloopServices.remove(path);
		fluxServices.remove(path);
		serviceGroups.remove(path);
	}

	// Forgets the metadata of the files below a path, giving their paths
	private List<IPath> forgetAll(IPath parent)
	{
		List<IPath> paths = new ArrayList<>();
		// A path cached in several maps is added once per map; the caller's set merges them.
		for (Map<IPath, ?> map : List.of(gloopServices, fluxServices, serviceGroups))
		{
			map.keySet().stream().filter(parent::isPrefixOf).toList().forEach(path ->
			{
				map.remove(path);
				paths.add(path);
			});
		}
		return paths;
	}

	private void postChanged(IPath path)
	{
		// Without an event admin bound, events are dropped.
		EventAdmin admin = eventAdmin;
		if (admin != null)
		{
			// postEvent delivers asynchronously, so listeners don't run inside the resource change
			// notification.
			admin.postEvent(new Event(TOPIC_METADATA_CHANGED, Map.of(PROPERTY_SERVICE_PATH, path.toString())));
		}
	}

	// The service groups of a .groovy file or of the .groovy files of a directory of core services
	private List<GloopServiceGroup> getServiceGroups(String location)
	{
		IPath path = new Path(location);
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// A Services location is mapped to the code folder it stands for before the lookup.
		if (CoreServicesDirectory.isCoreServicesLocation(path))
		{
			path = CoreServicesDirectory.toWorkspacePath(path);
		}
		// The root or a bare project path, e.g. "/instance", holds no service groups.
		if (path.segmentCount() < 2)
		{
			return List.of();
		}
		if (GROOVY_EXTENSION.equals(path.getFileExtension()))
		{
			IFile file = root.getFile(path);
			return file.exists() ? getGroovyServiceGroups(file) : List.of();
		}
		IFolder folder = root.getFolder(path);
		List<GloopServiceGroup> groups = new ArrayList<>();
		if (folder.isAccessible())
		{
			try
			{
				// Only the folder's direct .groovy files count; subfolders are not searched.
				for (IResource member : folder.members())
				{
					if (member instanceof IFile file && GROOVY_EXTENSION.equals(file.getFileExtension()))
					{
						groups.addAll(getGroovyServiceGroups(file));
					}
				}
			}
			catch (CoreException e)
			{
				// Deleted meanwhile
			}
		}
		return groups;
	}

	// The files with an extension in the code folders of the packages of an instance
	private static List<IFile> findCodeFiles(String instanceName, String extension)
	{
		List<IFile> files = new ArrayList<>();
		// Names that aren't one valid path segment, for example ones holding a "/", name no
		// project.
		if (instanceName == null || !Path.EMPTY.isValidSegment(instanceName))
		{
			return files;
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(instanceName);
		if (!project.isAccessible())
		{
			return files;
		}
		try
		{
			for (IResource member : project.members())
			{
				if (CoderResourceUtil.isIntegratePackage(member))
				{
					try
					{
						((IFolder) member).getFolder(CoderResourceUtil.CODE_FOLDER).accept(resource ->
						{
							if (resource instanceof IFile file && extension.equals(file.getFileExtension()))
							{
								files.add(file);
							}
							return true;
						});
					}
					catch (CoreException e)
					{
						// Deleted meanwhile
					}
				}
			}
		}
		catch (CoreException e)
		{
			// Closed meanwhile
		}
		return files;
	}

	private static GloopServiceMetadata readGloopServiceMetadata(IFile file)
	{
		String namespace = CoderResourceUtil.getNamespace(file);
		try
		{
			AbstractGloopService service = readService(file);
			return new GloopServiceMetadata(namespace, service.getComments(), service.getInput(), service.getOutput());
		}
		catch (GloopException e)
		{
			logger.warn("Failed to read Gloop service {}", file.getFullPath(), e); //$NON-NLS-1$
			return new GloopServiceMetadata(namespace, null, null, null);
		}
	}

	// Reads the service of a .gloop file, loading the models it references
	private static AbstractGloopService readService(IFile file) throws GloopException
	{
		return CoderGloopResolver.from(file).resolveService(CoderResourceUtil.getNamespace(file));
	}

	private static List<GloopServiceGroup> readServiceGroups(IFile file)
	{
		// Forced, so a file out of sync with the file system is read rather than failing.
		try (InputStream in = file.getContents(true))
		{
			Charset charset;
			try
			{
				// An unknown or unreadable charset falls back to UTF-8.
				charset = Charset.forName(file.getCharset());
			}
			catch (CoreException | IllegalArgumentException e)
			{
				charset = StandardCharsets.UTF_8;
			}
			return GroovyServiceGroupParser.parse(file, new String(in.readAllBytes(), charset));
		}
		catch (CoreException | IOException e)
		{
			logger.warn("Failed to read {}", file.getFullPath(), e); //$NON-NLS-1$
			// The empty result is cached until the file changes.
			return List.of();
		}
	}
}
