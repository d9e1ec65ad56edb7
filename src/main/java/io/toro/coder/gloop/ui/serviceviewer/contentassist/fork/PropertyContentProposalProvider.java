/*
 * Offers the properties visible at a point in a Gloop service as proposals. From the target it
 * picks the invokeable whose context matters, which for a service with steps is its last step. It
 * asks GloopUtil for that step's context models and takes either the input or the output model.
 * Properties found there that are Gloop objects become PropertyContentProposal entries, all in one
 * category with priority 0. The whole list is handed to the listener in one call.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.fork;

import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.ui.contentassist.ContentProposal;
import io.toro.coder.ui.contentassist.ContentProposalListener;
import io.toro.coder.ui.contentassist.ContentProposalProvider;
import io.toro.gloop.resolver.GloopResolver;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;

public class PropertyContentProposalProvider implements ContentProposalProvider {
	private GloopResolver gloopResolver;
	/**
	 * When true, the input model (index 0) of the context is used, but only for service targets.
	 */
	private boolean input;

	private static final String CATEGORY = "propertyProposal";

	public PropertyContentProposalProvider(GloopResolver resolver, boolean input) {
		this.gloopResolver = resolver;
		this.input = input;
	}

	@Override
	public void getProposals(Control control, ISelection selection, Object target, ContentProposalListener proposalListener) {
		// With no target the listener is never called, so no proposals are delivered at all.
		if (target == null) {
			return;
		}

		boolean inputModel = input;
		
		// For a service, the context comes from its last step; non-service targets always use the output model
		InvokeableObservable<?> invokeable = (InvokeableObservable<?>) target;
		// The cast above needs an InvokeableObservable target; anything else throws
		// ClassCastException.
		if(invokeable instanceof GloopServiceObservable) {
			GloopServiceObservable gloopService = (GloopServiceObservable) invokeable;
			// A service with no steps stays the invokeable itself, so its own context is used.
			if(!gloopService.getSteps().isEmpty()) {
				invokeable = (InvokeableObservable<?>) gloopService.getSteps().get(gloopService.getSteps().size() - 1);
			}
		} else {
			inputModel = false;
		}
		
		// Example: with input set and a service target that has three steps, the third step's
		// context is read at index 0; a non-service target always reads index 1.
		GloopModelObservable modelObservable = GloopUtil.getContextForStep(
			gloopResolver, 
			invokeable,
			false)[inputModel ? 0 : 1];
		
		List<ContentProposal> proposals = GloopUtil.findProperties(gloopResolver, modelObservable, "")
			.stream()
			.filter(o -> o instanceof GloopObjectObservable<?>)
			.map(gloopObject -> new PropertyContentProposal(CATEGORY, 0, (GloopObjectObservable<?>) gloopObject))
			.collect(Collectors.toList());

		proposalListener.accept(proposals);
	}
}
