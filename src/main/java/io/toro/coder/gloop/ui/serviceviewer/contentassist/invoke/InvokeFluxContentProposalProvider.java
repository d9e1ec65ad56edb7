/*
 * Builds invoke proposals for flux services. On each request it reads the flux metadata cached for
 * the configured instance and maps every entry to an InvokeContentProposal. The proposals share
 * one resolver, the invokeFlux step image, this category and the constructor's priority. Control,
 * selection and target do not change the output.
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

public class InvokeFluxContentProposalProvider implements ContentProposalProvider {
	public static final String CATEGORY = "invokeFlux";
	private GloopResourceMetadataCache metadataCache;
	private String integrateInstanceName;
	private int priority;

	public InvokeFluxContentProposalProvider(GloopResourceMetadataCache metadataCache, String integrateInstanceName, int priority) {
		this.metadataCache = metadataCache;
		this.integrateInstanceName = integrateInstanceName;
		this.priority = priority;
	}

	@Override
	public void getProposals(Control control, ISelection selection, Object target, ContentProposalListener proposalListener) {
		// Proposals are rebuilt on every request, so the list follows the current cache contents.
		List<ContentProposal> proposals = makeProposals();
		proposalListener.accept(proposals);
	}

	protected List<ContentProposal> makeProposals() {
		// One resolver per call is shared by all proposals created in that call.
		CoderGloopResolver gloopResolver = CoderGloopResolver.from(integrateInstanceName);

		List<ContentProposal> proposals = metadataCache.getFluxServiceMetadata(integrateInstanceName)
		.stream()
		.map(metadata -> {
			// Only the service name, lowercased, forms the key; "OrderFlux" becomes "orderflux".
			String key = metadata.getName().toLowerCase();
			Image img = GloopUIPlugin.getStepTypeImage(CATEGORY);
			return new InvokeContentProposal<>(gloopResolver, metadata, key, img, CATEGORY, priority);
		})
		.collect(Collectors.toList());

		return proposals;
	}
}
