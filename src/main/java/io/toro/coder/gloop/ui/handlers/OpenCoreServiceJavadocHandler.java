/*
 * Opens the Javadoc page of the selected service group or code service in a workbench browser. The
 * class name comes from the first selected element and the version from findVersion. The URL joins
 * a base taken from the integrateJavadocsBaseUrl system property (with a default), the version,
 * one path segment per package part and SimpleName.html. For code services a method anchor is
 * appended. Browser failures are reported through StatusManager.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.http.CoderURIBuilder;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.gloop.develop.model.GloopCodeServiceMetadata;
import io.toro.gloop.develop.model.GloopServiceGroup;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.statushandlers.StatusManager;

public class OpenCoreServiceJavadocHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
		Object element = selection.getFirstElement();
		
		// An empty selection gives a null element and does nothing; any other element type leaves
		// className null and is stopped by the blank check.
		if (element!=null) {
			// Get class name
			String className = null;
			if (element instanceof GloopServiceGroup) {
				className = ((GloopServiceGroup)element).getServiceGroupClassName();
			}
			else if (element instanceof GloopCodeServiceMetadata) {
				className = ((GloopCodeServiceMetadata)element).getClassName();
			}
			
			if (StringUtils.isNotBlank(className)) {
				String simpleClassName = CoderResourceUtil.getNameFromNamespace(className);
				// Now need to find the correct version of the Javadoc
				String version = findVersion(event, selection);
				// Convert from class to uri
				try {
					// If className is a.b.C and the simple name is C, removeEnd leaves a.b. That
					// splits into segments a and b, so the page is base + version + /a/b/C.html.
					String classUrl = CoderURIBuilder.make()
							.fromURI(URI.create(System.getProperty("integrateJavadocsBaseUrl", "https://javadocs.vendor.example/integrate/") + version))
							.paths(StringUtils.removeEnd(className, "." + simpleClassName).split("\\."))
							.path(simpleClassName + ".html")
							.build().toURL().toString();
					
					if (element instanceof GloopCodeServiceMetadata) {
						// Can use the method name and parameters 
						// to create a method jump
						GloopCodeServiceMetadata codeMetadata = (GloopCodeServiceMetadata)element;
						StringBuilder str = new StringBuilder(classUrl);
						// The anchor is the method name followed by each parameter and a dash. If
						// getParameters yields String and int for method run, this gives
						// #run-String-int-, while no parameters gives #run--.
						str.append('#').append(codeMetadata.getMethodName()).append('-');
						if (!codeMetadata.getParameters().isEmpty()) {
							codeMetadata.getParameters().forEach(p->{
								str.append(p).append('-');
							});
						}
						else {
							str.append('-');
						}
						classUrl = str.toString();
					}
					
					// Open browser
					try {
						int style = 46;
						
						PlatformUI
				        	.getWorkbench()
				        	.getBrowserSupport()
				        	.createBrowser(style, classUrl, null, null)
				        	.openURL(new URL(classUrl));
					} catch (PartInitException | MalformedURLException e) {
						// Opening errors are shown to the user, while a MalformedURLException from
						// building the URL is caught by the outer handler and dropped silently.
						StatusManager.getManager().handle(
								ExceptionUtil.createMultiStatus("Failed to open Javadoc", e), 
								StatusManager.SHOW);
					}
				} catch (MalformedURLException e) {
					// Ignored
				}
			}
		}
		return null;
	}

	/**
	 * Finds the version of the core package of the Integrate instance project
	 * the selected element belongs to. Defaults to "latest" if it cannot be determined.
	 */
	private String findVersion(ExecutionEvent event, IStructuredSelection selection) {
		// Stays "latest" unless every check below succeeds.
		String version = "latest";
		if (selection instanceof ITreeSelection) {
			ITreeSelection treeSelection = (ITreeSelection)selection;
			// getPathsFor can return several tree paths; only the first is used, and its root
			// segment must be an IProject.
			TreePath[] paths = treeSelection.getPathsFor(selection.getFirstElement());
			if (paths.length>0) {
				Object firstSegment = paths[0].getFirstSegment();
				if (firstSegment instanceof IProject) {
					IProject project = (IProject)firstSegment;
					// The version is that of the package named core, looked up by project name in
					// the window's IntegratePackageManager; if that package is absent, the default
					// stays.
					if (CoderResourceUtil.isIntegrateInstanceProject(project)) {
						// Can obtain the version
						IntegratePackageManager packageManager = HandlerUtil.getActiveWorkbenchWindow(event).getService(IntegratePackageManager.class);
						Optional<String> coreVersion = packageManager.getPackage(project.getName(), "core").map(io.toro.integrate.core.ipackage.Package::version);
						if (coreVersion.isPresent()) {
							version = coreVersion.get();
						}
					}
				}
			}
		}
		return version;
	}
}
