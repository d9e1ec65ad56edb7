/*
 * Offers the user a choice between input and output lines as content-assist proposals. Each of the
 * two flags adds one proposal, labelled as written, with its image and description. Each proposal
 * carries the lower-cased name of the matching InvokeStepLine constant, so INPUT becomes "input"
 * and OUTPUT becomes "output", and both use the "stepTemplate" string.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.mapping;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.contentassist.ContentProposal;
import io.toro.coder.ui.contentassist.ContentProposalListener;
import io.toro.coder.ui.contentassist.ContentProposalProvider;
import io.toro.coder.ui.contentassist.DefaultContentProposal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;

public class SelectIOContentProposalProvider implements ContentProposalProvider
{
    private boolean showInput;
    private boolean showOutput;

    public enum InvokeStepLine
    {
        INPUT,
        OUTPUT
    }

    /**
     * By default both the input and the output proposal are shown.
     */
    public SelectIOContentProposalProvider()
    {
        this( true, true );
    }

    public SelectIOContentProposalProvider ( boolean showInput, boolean showOutput )
    {
        this.showInput = showInput;
        this.showOutput = showOutput;
    }

    public void getProposals ( Control control,
                               ISelection selection,
                               Object target,
                               ContentProposalListener proposalListener )
    {
        List<ContentProposal> proposals = new ArrayList<>();
        if ( showInput ) {
            proposals.add(new DefaultContentProposal("Input", CoderUIPlugin.getImage(Images.INPUT), "Map input properties", InvokeStepLine.INPUT.toString().toLowerCase(), "stepTemplate"));
        }
        if ( showOutput ) {
            proposals.add(new DefaultContentProposal("Ouput", CoderUIPlugin.getImage(Images.OUTPUT), "Map output properties", InvokeStepLine.OUTPUT.toString().toLowerCase(), "stepTemplate"));
        }
        // The listener receives the list once, and gets an empty list when both flags are false.
        proposalListener.accept( proposals );
    }
}
