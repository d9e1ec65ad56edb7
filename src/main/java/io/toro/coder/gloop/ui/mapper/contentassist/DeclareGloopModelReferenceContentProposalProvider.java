/*
 * Supplies declare-model-reference proposals for the mapper by walking the current instance
 * project and making one proposal per ".model" file it reaches. The walk descends only into the
 * project itself and into resources that CoderResourceUtil classifies as integrate packages, code
 * folders or code package folders. Every other resource is checked once but not entered. All
 * proposals from one request share a resolver built from the project path, the mapper's current
 * input step, the model image, this category and the priority.
 */
package io.toro.coder.gloop.ui.mapper.contentassist;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.ui.mapper.GloopMapper;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.contentassist.ContentProposal;
import io.toro.coder.ui.contentassist.ContentProposalListener;
import io.toro.coder.ui.contentassist.ContentProposalProvider;
import io.toro.gloop.resolver.GloopResolver;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.statushandlers.StatusManager;

public class DeclareGloopModelReferenceContentProposalProvider implements ContentProposalProvider {

	/**
	 * Category tag placed on every proposal created here.
	 */
	public static final String CATEGORY = "declareModelReference";
	
	private GloopMapper gloopMapper;
	private IProject instanceProject;
	private final int priority;
	private final Image image;
	
	public DeclareGloopModelReferenceContentProposalProvider(GloopMapper gloopMapper, IProject instanceProject, int priority) {
		this.gloopMapper = gloopMapper;
		this.instanceProject = instanceProject;
		this.priority = priority;
		// The image is fetched once and reused for every proposal.
		this.image = CoderUIPlugin.getImage(Images.MODEL);
	}
	
	/**
	 * Later requests scan the new project; null makes getProposals return without calling the
	 * listener.
	 */
	public void setInstanceProject(IProject instanceProject) {
		this.instanceProject = instanceProject;
	}
	
	@Override
	public void getProposals(Control control, ISelection selection, Object target, ContentProposalListener proposalListener) {
		if (this.instanceProject == null)
			return;
		
		// One resolver, rooted at the project's full path, is built per request and shared by all
		// proposals from that scan.
		GloopResolver gloopResolver = CoderGloopResolver.from(instanceProject.getFullPath());
		List<ContentProposal> proposals = new ArrayList<>();
		try {
			// Returning true from the visitor makes accept visit the resource's children;
			// returning false stops descent below it.
			instanceProject.accept(resource -> {
				if (resource.equals(this.instanceProject) || CoderResourceUtil.isIntegratePackage(resource) 
						|| CoderResourceUtil.isCodeFolder(resource) || CoderResourceUtil.isCodePackageFolder(resource)) 
					return true;
				
				if (resource.getType() == IResource.FILE) {
					IFile file = (IFile) resource;
					// The extension test is case-sensitive, so only files ending exactly in
					// ".model" become proposals, named by their namespace.
					if ("model".equals(file.getFileExtension()))
						proposals.add(new DeclareGloopModelReferenceContentProposal(gloopResolver, this.gloopMapper.getInput(),
								CoderResourceUtil.getNamespace(file), image, CATEGORY, priority));
				}
				return false;
			});
		} catch (CoreException e) {
			// A walk failure is logged and shown, yet the proposals gathered before it are still
			// handed to the listener.
			StatusManager.getManager().handle(e.getStatus(), StatusManager.LOG | StatusManager.SHOW);
		}
		proposalListener.accept(proposals);
	}

}
