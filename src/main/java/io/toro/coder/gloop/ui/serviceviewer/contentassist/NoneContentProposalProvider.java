/*
 * Offers exactly one proposal, a NoneContentProposal in the configured category, whatever the
 * control, selection or proposable. The list goes to the listener synchronously.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist;

import io.toro.coder.ui.contentassist.ContentProposalListener;
import io.toro.coder.ui.contentassist.ContentProposalProvider;

import java.util.Collections;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;

public class NoneContentProposalProvider implements ContentProposalProvider {

  private String category;

  public NoneContentProposalProvider(final String category) {
    this.category = category;
  }

  public void getProposals(final Control control, final ISelection selection, final Object proposable,
      final ContentProposalListener proposalListener) {
    // Collections.singletonList is immutable, so the listener must not modify the list.
    proposalListener.accept(Collections.singletonList(new NoneContentProposal(category)));
  }

}
