/*
 * Proposal that carries, beside the usual display data, the dotted path of an array split into
 * segments, or null for the "None" choice.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.iterate;

import io.toro.coder.ui.contentassist.DefaultContentProposal;

import org.eclipse.swt.graphics.Image;

public class ArrayContentProposal extends DefaultContentProposal {

    /**
     * Path segments in order, for example {"a", "b"} for "a.b"; the template proposals pass this
     * array straight to a property operation.
     */
    private String[] path;

    public ArrayContentProposal(String label, Image image, String info, String description, String category, int priority, String sortText, String[] path) {
        super(label, image, info, description, category, priority, sortText);
        this.path = path;
    }

    public String[] getPath() {
        return path;
    }
}
