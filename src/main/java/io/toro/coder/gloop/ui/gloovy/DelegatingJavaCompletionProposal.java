/*
 * Wraps a JDT completion proposal and forwards nearly every call to it unchanged, while taking the
 * hover content, the hover popup and, optionally, the icon from this wrapper instead. The
 * monitor-taking getAdditionalProposalInfo returns the object given at construction, and
 * getInformationControlCreator supplies popups of type
 * StyledStringCompletionProposalInformationControl, which display that object when it is a
 * StyledString. The delegate is required and fixed at construction. Beyond the constructor
 * arguments, the only state is a control creator that is built on first use.
 */
package io.toro.coder.gloop.ui.gloovy;

import com.google.common.base.Preconditions;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.internal.ui.text.java.AbstractJavaCompletionProposal;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposal;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.BoldStylerProvider;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension3;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension5;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension6;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension7;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

public class DelegatingJavaCompletionProposal implements IJavaCompletionProposal, ICompletionProposalExtension,
		ICompletionProposalExtension2, ICompletionProposalExtension3, ICompletionProposalExtension5,
		ICompletionProposalExtension6, ICompletionProposalExtension7 {

	/**
	 * The wrapped proposal and the target of every forwarded call; it is checked for null in the
	 * constructor and is never reassigned.
	 */
	private AbstractJavaCompletionProposal         delegate;
	/**
	 * Hover content handed out by getAdditionalProposalInfo(IProgressMonitor); it may be null, and
	 * the popup only renders it when it is a StyledString.
	 */
	private Object                                 additionalProposalInfo;
	/**
	 * Null until getInformationControlCreator first runs, then reused for later hovers.
	 */
	private IInformationControlCreator             controlCreator;
	/**
	 * Optional icon; when null, getImage falls back to the delegate's image.
	 */
	private Image                                  customImage;

	public DelegatingJavaCompletionProposal(final AbstractJavaCompletionProposal delegate,
			final Object additionalProposalInfo) {
		// checkNotNull throws NullPointerException with this message, so none of the forwarding
		// methods below need their own null check.
		this.delegate = Preconditions.checkNotNull(delegate, "null delegate");
		this.additionalProposalInfo = additionalProposalInfo;
	}

	public DelegatingJavaCompletionProposal(final AbstractJavaCompletionProposal delegate,
			final Object additionnalProposalInfo, final Image customImage) {
		// Chains to the two-argument constructor so the delegate null check still runs before the
		// image is stored.
		this(delegate, additionnalProposalInfo);
		this.customImage = customImage;
	}

	@Override
	public void apply(final IDocument document) {
		this.delegate.apply(document);
	}

	@Override
	public Point getSelection(final IDocument document) {
		return this.delegate.getSelection(document);
	}

	@Override
	public String getAdditionalProposalInfo() {
		// This no-argument variant asks the delegate, unlike the monitor variant below, which
		// returns the stored object, so the two methods can give different content.
		return this.delegate.getAdditionalProposalInfo();
	}

	@Override
	public String getDisplayString() {
		return this.delegate.getDisplayString();
	}

	@Override
	public Image getImage() {
		// For example, a wrapper built without an image shows the delegate's icon, and one built
		// with an array-overlaid type icon shows that icon instead.
		return (this.customImage == null) ? this.delegate.getImage() : this.customImage;
	}

	@Override
	public IContextInformation getContextInformation() {
		return this.delegate.getContextInformation();
	}

	@Override
	public StyledString getStyledDisplayString(final IDocument document, final int offset,
			final BoldStylerProvider boldStylerProvider) {
		return this.delegate.getStyledDisplayString(document, offset, boldStylerProvider);
	}

	@Override
	public StyledString getStyledDisplayString() {
		return this.delegate.getStyledDisplayString();
	}

	@Override
	public Object getAdditionalProposalInfo(final IProgressMonitor monitor) {
		// The monitor is ignored because no work is done here; the content was computed before
		// this wrapper was created.
		return this.additionalProposalInfo;
	}

	@Override
	public IInformationControlCreator getInformationControlCreator() {
		// The creator is made once and cached, so every hover of this proposal uses the same
		// creator.
		if (this.controlCreator == null) {
			this.controlCreator = new IInformationControlCreator() {

				@Override
				public IInformationControl createInformationControl(final Shell parent) {
					// Each call builds a new popup on the given shell, which then receives the
					// additional info through setInput.
					return new StyledStringCompletionProposalInformationControl(parent);
				}

			};
		}
		return this.controlCreator;
	}

	@Override
	public CharSequence getPrefixCompletionText(final IDocument document, final int completionOffset) {
		return this.delegate.getPrefixCompletionText(document, completionOffset);
	}

	@Override
	public int getPrefixCompletionStart(final IDocument document, final int completionOffset) {
		return this.delegate.getPrefixCompletionStart(document, completionOffset);
	}

	@Override
	public void apply(final ITextViewer viewer, final char trigger, final int stateMask, final int offset) {
		// Text insertion, linked mode and any other side effects of applying the proposal belong
		// to the delegate.
		this.delegate.apply(viewer, trigger, stateMask, offset);
	}

	@Override
	public void selected(final ITextViewer viewer, final boolean smartToggle) {
		this.delegate.selected(viewer, smartToggle);
	}

	@Override
	public void unselected(final ITextViewer viewer) {
		this.delegate.unselected(viewer);
	}

	@Override
	public boolean validate(final IDocument document, final int offset, final DocumentEvent event) {
		// Filtering while the user keeps typing is decided by the delegate, so the wrapper stays
		// in the list exactly as long as the delegate would.
		return this.delegate.validate(document, offset, event);
	}

	@Override
	public void apply(final IDocument document, final char trigger, final int offset) {
		this.delegate.apply(document, trigger, offset);
	}

	@Override
	public boolean isValidFor(final IDocument document, final int offset) {
		return this.delegate.isValidFor(document, offset);
	}

	@Override
	public char[] getTriggerCharacters() {
		return this.delegate.getTriggerCharacters();
	}

	@Override
	public int getContextInformationPosition() {
		return this.delegate.getContextInformationPosition();
	}

	@Override
	public int getRelevance() {
		// Relevance is read from the delegate, so a value set on it before wrapping, such as
		// Integer.MAX_VALUE in GloovyScriptProposalProvider, survives wrapping.
		return this.delegate.getRelevance();
	}

}
