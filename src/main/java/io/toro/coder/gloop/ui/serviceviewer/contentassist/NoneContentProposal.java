/*
 * Content proposal that always shows "None" with fixed values, filed under the caller's category.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist;

import io.toro.coder.ui.contentassist.DefaultContentProposal;

public class NoneContentProposal extends DefaultContentProposal {

  public NoneContentProposal(final String category) {
    super("None", null, "None", "none", category, 0, "a");
  }

}
