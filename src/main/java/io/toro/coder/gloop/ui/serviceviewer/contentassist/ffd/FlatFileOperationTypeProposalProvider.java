/*
 * Offers the read or write choice for a descriptor, or a single warning entry when the matching
 * open-cursor service is absent. The service is looked up beside the .ffd file under a name built
 * from the descriptor's base name, and both choices carry that file so the template can resolve
 * it.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.ffd;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.contentassist.ContentProposalListener;
import io.toro.coder.ui.contentassist.ContentProposalProvider;
import io.toro.coder.ui.contentassist.DefaultContentProposal;

import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;

/**
 * Content proposal provider for the operation type on the selected flat file: read/write
 */
class FlatFileOperationTypeProposalProvider
								implements ContentProposalProvider {
	public static final String CATEGORY = "flatFileOperation";
	
	private IFile ffdFile;

	public FlatFileOperationTypeProposalProvider(IFile ffdFile) {
		this.ffdFile = ffdFile;
	}

	@Override
	public void getProposals(Control control, ISelection selection, Object target, ContentProposalListener proposalListener) {
		IContainer parent = ffdFile.getParent();
		String ffdName = FilenameUtils.getBaseName(ffdFile.getName());
		
		// Example: orders.ffd maps to OpenOrdersCursor.gloop in the same folder;
		// StringUtils.capitalize upper-cases only the first character.
		IFile openCursorFile = parent.getFile(new Path("Open" + StringUtils.capitalize(ffdName) + "Cursor.gloop"));
		
		if(openCursorFile.exists()) {
			proposalListener.accept(Arrays.asList(
					new FlatFileOperationContentProposal(openCursorFile, true),
					new FlatFileOperationContentProposal(openCursorFile, false)
					));
		} else {
			// A plain DefaultContentProposal with empty info, key and category; the template's
			// SELECT_RW step does not treat it as an operation, so choosing it adds no steps.
			proposalListener.accept(Collections.singletonList(new DefaultContentProposal(
					"Could not find the corresponding Gloop service '" + openCursorFile.getName() + "'",
					CoderUIPlugin.getImage(Images.ERROR_WARNING),
					"", "",
					""
					)));
		}
	}

}
