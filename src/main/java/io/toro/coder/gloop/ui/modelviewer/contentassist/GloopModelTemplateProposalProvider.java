/*
 * Delivers the same two proposals on every call, model from markup and model reference from
 * markup, under one category and the priority given at construction. The control, selection and
 * target are ignored.
 */
package io.toro.coder.gloop.ui.modelviewer.contentassist;

import io.toro.coder.ui.contentassist.ContentProposal;
import io.toro.coder.ui.contentassist.ContentProposalListener;
import io.toro.coder.ui.contentassist.ContentProposalProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;

public class GloopModelTemplateProposalProvider implements ContentProposalProvider {
    public static final String CATEGORY = "modelTemplate";
	private int priority;

    public GloopModelTemplateProposalProvider(int priority) {
        this.priority = priority;
    }

    @Override
    public void getProposals(Control control, ISelection selection, Object target,
            ContentProposalListener proposalListener) {
        // New instances are made on each call, so no proposal object is shared between requests.
        List<ContentProposal> proposals = new ArrayList<>();
        proposals.add(new GloopModelFromMarkupContentProposal(CATEGORY, priority));
        proposals.add(new GloopModelReferenceFromMarkupContentProposal(CATEGORY, priority));
        proposalListener.accept(proposals);
    }
}
