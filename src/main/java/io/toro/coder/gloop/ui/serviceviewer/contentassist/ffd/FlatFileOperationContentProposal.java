/*
 * Read-or-write choice for a flat file. It holds the open-cursor service file and the direction
 * that FlatFileDescriptorTemplateProposal reads when building steps. The fields are
 * package-private so that class can read them directly.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.ffd;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.contentassist.DefaultContentProposal;

import org.eclipse.core.resources.IFile;

public class FlatFileOperationContentProposal
								extends DefaultContentProposal {
	boolean read; // Read or write. True is read
	IFile openCursorFile;
	
	public FlatFileOperationContentProposal(IFile openCursorFile, boolean read) {
		// The label, image, info and key all follow from read, so the two instances differ only in
		// direction.
		super(read ? "Read" : "Write",
				CoderUIPlugin.getImage(read ? Images.INPUT : Images.OUTPUT),
				read ? "Read the flat file" : "Write the flat file",
				read ? "read" : "write",
				FlatFileOperationTypeProposalProvider.CATEGORY);
		
		this.openCursorFile = openCursorFile;
		this.read = read;
	}
	
}
