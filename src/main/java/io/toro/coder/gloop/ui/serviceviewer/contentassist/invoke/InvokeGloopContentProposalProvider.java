/*
 * Builds invoke proposals for Gloop services. Each request reads the Gloop service metadata cached
 * for the configured instance and maps every entry to an InvokeContentProposal. The proposals
 * share one resolver, the invokeGloop step image, this category and the constructor's priority.
 * Unlike the code and flux providers, this one hands the request's control, selection and target
 * on to makeProposals.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.invoke;

import io.toro.coder.gloop.core.indexing.GloopResourceMetadataCache;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.ui.contentassist.ContentProposal;
import io.toro.coder.ui.contentassist.ContentProposalListener;
import io.toro.coder.ui.contentassist.ContentProposalProvider;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

public class InvokeGloopContentProposalProvider implements ContentProposalProvider {
	public static final String CATEGORY = "invokeGloop";
	private GloopResourceMetadataCache metadataCache;
	private String integrateInstanceName;
	private int priority;

	public InvokeGloopContentProposalProvider(GloopResourceMetadataCache metadataCache, String integrateInstanceName, int priority) {
		this.priority = priority;
		this.metadataCache = metadataCache;
		this.integrateInstanceName = integrateInstanceName;
	}

	@Override
	public void getProposals(Control control, ISelection selection, Object target, ContentProposalListener proposalListener) {
		// Passing the request arguments through lets an overriding makeProposals take the caller's
		// context into account.
		List<ContentProposal> proposals = makeProposals(control, selection, target);
		proposalListener.accept(proposals);
	}

	protected List<ContentProposal> makeProposals(Control control, ISelection selection, Object target) {
		// A single resolver, looked up by instance name, is shared by every proposal made in this
		// call.
		CoderGloopResolver gloopResolver = CoderGloopResolver.from(integrateInstanceName);

		List<ContentProposal> proposals = metadataCache.getGloopServiceMetadata(integrateInstanceName)
		.stream()
		.map(metadata -> {
			// The key is the lowercased service name, so "GetCustomer" is matched and sorted as
			// "getcustomer".
			String key = metadata.getName().toLowerCase();
			Image img = GloopUIPlugin.getStepTypeImage(CATEGORY);
			return new InvokeContentProposal<>(gloopResolver, metadata, key, img, CATEGORY, priority);
		})
		.collect(Collectors.toList());

		return proposals;
	}
}
