/*
 * Finds flat file descriptors in a project and offers one template proposal per .ffd file.
 * makeTemplates walks the project's resource tree with a visitor that descends only into the
 * project root, non-core integrate packages, code folders and code package folders. Files in those
 * containers with the "ffd" extension become FlatFileDescriptorTemplateProposal entries named by
 * their namespace, all in one category at the constructor's priority.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.ffd;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.ui.contentassist.template.TemplateProposal;
import io.toro.coder.ui.contentassist.template.TemplateProposalProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;

/**
 * Content proposal provider for flat file descriptors.
 */
public class FlatFileDescriptorContentProposalProvider extends TemplateProposalProvider {
	public static final String CATEGORY = "flatFileDescriptor";
	
	private IProject instanceProject;
	private final int priority;


	public FlatFileDescriptorContentProposalProvider(IProject instanceProject, int priority) {
		this.instanceProject = instanceProject;
		this.priority = priority;
	}

	@Override
	protected List<TemplateProposal> makeTemplates(Control control, ISelection selection, Object target) {
		List<TemplateProposal> templates = new ArrayList<>();
		
		// Look for .ffd files
		try {
			// The visitor's return value controls descent: true visits a container's members,
			// false stops there; files and all other folders return false.
			instanceProject.accept((resource) -> {
				if(resource.equals(instanceProject)) { // Continue to check
					return true;
					
				} else if((CoderResourceUtil.isIntegratePackage(resource) && !CoderResourceUtil.isIntegrateCorePackage(resource))
							|| CoderResourceUtil.isCodeFolder(resource)
							|| CoderResourceUtil.isCodePackageFolder(resource)) {
					return true;
				}
				
				// Reached only for resources that are not descended into, so only files directly
				// inside an accepted container are checked.
				if(resource.getType() == IResource.FILE) {
					IFile file = (IFile) resource;
					
					if("ffd".equals(file.getFileExtension())) {
						templates.add(new FlatFileDescriptorTemplateProposal(file, CoderResourceUtil.getNamespace(file.getFullPath()), CATEGORY, priority));
					}
				}
				
				return false;
			});
			
		} catch (CoreException e) {
		}
		
		// Empty when the project holds no .ffd file in an accepted container.
		return templates;
	}


}
