/*
 * Fills the navigator tree under resources with service entries read from
 * GloopResourceMetadataCache. Core packages show a services directory, groovy files show their
 * service groups, gloop and flux files show their service metadata, and service groups show their
 * methods. The provider subscribes to the metadata-changed topic when it is built and unsubscribes
 * on dispose. handleEvent refreshes the named file in the viewer that inputChanged stored, so
 * inputChanged must run before any event arrives. getParent always returns null.
 */
package io.toro.coder.gloop.ui.navigator;

import com.google.common.base.Strings;

import io.toro.coder.filesystem.api.CoderDirectory;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.core.indexing.GloopResourceMetadataCache;
import io.toro.gloop.develop.model.FluxServiceMetadata;
import io.toro.gloop.develop.model.GloopServiceGroup;
import io.toro.gloop.develop.model.GloopServiceMetadata;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class CoderNavigatorGloopContentProvider implements ITreeContentProvider, EventHandler {

	/**
	 * Both services are looked up from the workbench when the instance is created, so the
	 * workbench must already be running.
	 */
	private GloopResourceMetadataCache metadataCache = PlatformUI.getWorkbench().getService(GloopResourceMetadataCache.class);
	private IEventBroker eventBroker = PlatformUI.getWorkbench().getService(IEventBroker.class);

	private TreeViewer viewer;
	
	public CoderNavigatorGloopContentProvider() {
		eventBroker.subscribe("coder/gloop/metadataChanged", this);
	}
	
	@Override
	public void dispose() {
		eventBroker.unsubscribe(this);
	}
	
	@Override
	public Object[] getElements(Object inputElement) {
		// Top-level elements follow the same rules as children.
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {

			if (parentElement instanceof IResource) {

				IResource resource = (IResource)parentElement;
				
				// The core-package check runs before the file check, so a core package always
				// yields its services directory.
				if (CoderResourceUtil.isIntegrateCorePackage(resource)) {
					
					CoderDirectory servicesDir = metadataCache.getCoreServices(resource);
					
					return new Object[] {servicesDir};
					
				} else if (resource instanceof IFile) {

					IFile file = (IFile)resource;
					// The file's cached entry is cleared before the lookups below, so each
					// expansion asks the cache afresh for this file.
					metadataCache.clearMetadata(file);
					
					if ("groovy".equals(file.getFileExtension())) {
						
						return metadataCache.getGroovyServiceGroups(file).stream().toArray(s -> new Object[s]);
						
					} else if ("gloop".equals(file.getFileExtension())) {
					
						GloopServiceMetadata metadata = metadataCache.getGloopServiceMetadata(file);
						return new Object[] {metadata};
					
					} else if ("flux".equals(file.getFileExtension())) {
						
						FluxServiceMetadata metadata = metadataCache.getFluxServiceMetadata(file);
						// A flux file without metadata falls through to the final null and shows
						// no children, although hasChildren reported true for it.
						if (metadata != null) {
							return new Object[] {metadata};
						}
					}

				}
				 
			} else if (parentElement instanceof CoderDirectory) {
				
				CoderDirectory dir = (CoderDirectory)parentElement;
				// A directory named "services" is looked up again in the cache by its location and
				// shows that directory's children. Any other directory lists its subdirectories
				// first, then the service groups the cache finds in it.
				if (dir.getName().equals("services")) {
					CoderDirectory servicesDir = metadataCache.getCoreServices(dir.getLocation());
				
					return servicesDir.getChildren().stream().toArray(s -> new Object[s]);
				}
				
				List<Object> children = new ArrayList<Object>();
				
				children.addAll(dir.getDirectories());
				children.addAll(metadataCache.getGloopServiceGroups(dir));
				
				return children.stream().toArray(s -> new Object[s]);
				
			} else if (parentElement instanceof GloopServiceGroup) {
				
				return ((GloopServiceGroup)parentElement).getMethods().stream().toArray(s -> new Object[s]);
			}
			
			// Unknown element types, and files with other extensions, give null.
			return null;
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		
			// The answer comes from type and extension only, without the cache, so every groovy,
			// gloop or flux file shows an expand arrow.
			if (element instanceof IResource) {

				IResource resource = (IResource)element;
				
				if (CoderResourceUtil.isIntegrateCorePackage(resource)) {
					return true;
				} else if (resource instanceof IFile) {
					
					IFile file = (IFile)resource;
					if ("groovy".equals(file.getFileExtension())) {
						return true;
					} else if ("gloop".equals(file.getFileExtension())) {
						return true;
					} else if ("flux".equals(file.getFileExtension())) {
						return true;
					}
				}
				
			} else if (element instanceof CoderDirectory) {
				
				CoderDirectory dir = (CoderDirectory)element;
				// A directory counts as expandable if it has any subdirectory or file.
				if (dir.getDirectories().isEmpty() && dir.getFiles().isEmpty()) {
					return false;
				} else {
					return true;
				}
				
			} else if (element instanceof GloopServiceGroup) {
				return !((GloopServiceGroup)element).getMethods().isEmpty();
			}
			
		return false;
	}

	@Override
	public void handleEvent(Event event) {

		// Events with a missing or empty "servicePath" are ignored. The path is resolved from the
		// workspace root, and only an existing file is refreshed, which runs getChildren again for
		// it.
		String serviceGroupPath = (String)event.getProperty("servicePath");
		if (!Strings.isNullOrEmpty(serviceGroupPath)) {
		
			IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(serviceGroupPath);
			if (resource != null && resource.exists()) {
				if (resource instanceof IFile) {
					viewer.refresh(resource);
				}
			}
		}
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// The cast requires this provider to be attached to a TreeViewer.
		this.viewer = (TreeViewer)viewer;
		
	}

	
	
}
