/*
 * Lists the arrays reachable from a step's input or output model as content-assist proposals. The
 * target is narrowed first: for a service that has steps, its last step is used, and any other
 * invokeable is forced to use the output side. The chosen model comes from the step context, and
 * every array found there becomes a proposal whose path is split on dots. A "None" proposal always
 * comes first in the list, and the whole list goes to the listener in one call.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.iterate;

import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.contentassist.ContentProposal;
import io.toro.coder.ui.contentassist.ContentProposalListener;
import io.toro.coder.ui.contentassist.ContentProposalProvider;
import io.toro.gloop.resolver.GloopResolver;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;

public class ArrayContentProposalProvider implements ContentProposalProvider {

    private GloopResolver resolver;
    /**
     * True asks for the input model, false for the output model; only a service target can use
     * true.
     */
    private boolean input;

    private final String category = "arrayProposal";

    public ArrayContentProposalProvider(GloopResolver resolver, boolean input) {
        this.resolver = resolver;
        this.input = input;
    }

    @Override
    public void getProposals(Control control,
                             ISelection selection,
                             Object target,
                             ContentProposalListener proposalListener) {
        // No target means nothing to list, and the listener is not called at all.
        if(target == null) {
            return;
        }
        // Works on a local copy so the field keeps the caller's choice for later calls.
        boolean inputModel = input;
        InvokeableObservable<?> invokeable = (InvokeableObservable<?>) target;
        // A service with steps is replaced by its last step, so arrays visible at the end of the
        // service are listed; a service with no steps is used as it is.
        if(invokeable instanceof GloopServiceObservable) {
            GloopServiceObservable serviceObservable = (GloopServiceObservable) invokeable;
            if(!serviceObservable.getSteps().isEmpty()) {
                invokeable = (InvokeableObservable<?>) serviceObservable.getSteps().get(serviceObservable.getSteps().size() - 1);
            }
        } else {
            // Targets other than a service always read the output side, whatever the constructor
            // asked for.
            inputModel = false;
        }
        // The context is a two-element result; index 0 is taken when the input side is wanted and
        // index 1 otherwise.
        GloopModelObservable modelObservable = GloopUtil.getContextForStep(resolver, invokeable, false)[inputModel ? 0 : 1];
        List<GloopObjectObservable<?>> arrays = GloopUtil.findArrays(resolver, modelObservable);
        List<ContentProposal> proposals = new ArrayList<>();
        // "None" has a null path, so choosing it writes null to the step's path property.
        proposals.add(new ArrayContentProposal("None", null, "None", "none", category, 0, "a", null));
        for(GloopObjectObservable<?> array : arrays) {
            String path = array.getPath(false);
            // The lowercase path serves as both description and sort text, and splitting on a
            // literal dot turns "a.b.c" into {"a", "b", "c"}.
            proposals.add(new ArrayContentProposal(path, CoderUIPlugin.getImageWithOverlay(GloopUIPlugin.getObjectTypeImage(array.getType()), Images.ARRAY_OVERLAY, IDecoration.BOTTOM_RIGHT), path, path.toLowerCase(), category, 0, path.toLowerCase(), path.split("\\.")));
        }
        proposalListener.accept(proposals);
    }
}
