/*
 * Hover popup that shows a StyledString with its styles in a scrollable StyledText with 5-pixel
 * margins. The constructor calls create(), which runs createContent, so styledText exists before
 * setInput or setFocus are called. Input that is not a StyledString is ignored, and hasContents is
 * true only after a StyledString has been set.
 */
package io.toro.coder.gloop.ui.gloovy;

import org.eclipse.jface.text.AbstractInformationControl;
import org.eclipse.jface.text.IInformationControlExtension2;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class StyledStringCompletionProposalInformationControl extends AbstractInformationControl implements IInformationControlExtension2 {

	private StyledString styledString;
	private StyledText styledText;

	public StyledStringCompletionProposalInformationControl(final Shell parent) {
		// The true argument makes the popup resizable.
		super(parent, true);
		create();
	}

	@Override
	public void setFocus() {
		this.styledText.setFocus();
	}

	@Override
	public boolean hasContents() {
		if (this.styledString != null) {
			return true;
		}
		return false;
	}
	
	@Override
	protected void createContent(final Composite parent){
		this.styledText = new StyledText(parent,SWT.H_SCROLL|SWT.V_SCROLL);
		this.styledText.setMargins(5, 5, 5, 5);
	}
	
	@Override
	public void setInput(final Object input) {
		if (input instanceof StyledString){
			this.styledString = (StyledString)input;
			this.styledText.setText(this.styledString.getString());
			this.styledText.setStyleRanges(this.styledString.getStyleRanges());
		}
	}
	
}
