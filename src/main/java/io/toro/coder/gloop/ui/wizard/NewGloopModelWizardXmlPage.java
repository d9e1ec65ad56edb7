/*
 * Fills in the markup page hooks for XML: an XML source viewer, the accepted extension, parsing
 * typed text into a Gloop model, rendering a model back to text and the starting caret offset.
 */
package io.toro.coder.gloop.ui.wizard;

import io.toro.coder.ui.control.SourceViewerFactory;
import io.toro.gloop.object.property.GloopModel;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class NewGloopModelWizardXmlPage extends AbstractNewGloopModelWizardMarkupPage {
	public NewGloopModelWizardXmlPage() {
		super("XML Page", "XML Gloop Model", "Create a Gloop Model from XML");
	}
	
	@Override
	protected SourceViewer createSourceViewer(Composite parent) {
		return SourceViewerFactory.makeXMLSourceViewer(parent, true, SWT.V_SCROLL | SWT.H_SCROLL);
	}
	
	@Override
	protected int getInitialOffset(IDocument document) {
		try {
			// Puts the caret one character into the second line; for the empty template
			// "<Order>\n\t\n</Order>" that is just after the tab. A document with fewer than two
			// lines throws, which gives 0.
			return document.getLineOffset(1) + 1;
		} catch (BadLocationException e) {
			return 0;
		}
	}

	@Override
	protected String[] getSupportedExtensions() {
		return new String[] {"xml"};
	}

	@Override
	protected GloopModel toGloopModel(String content) {
		try {
			// Any failure, including a result that fails the cast, sets "Invalid XML" and returns
			// null; on success the error is cleared and the model takes modelName.
			GloopModel model = (GloopModel)GloopModel.fromXml(content);
			model.setName(modelName);
			updateErrorMessage(null);
			return model;
		} catch (Exception e) {
			updateErrorMessage("Invalid XML");
			return null;
		}
	}
	
	@Override
	protected String toString(GloopModel model) {
		// An empty model renders as a skeleton element named after the model, with %1$s filling
		// both tags, for example "<Order>\n\t\n</Order>".
		if (model.getGloopProperties().isEmpty())
			return String.format("<%1$s>\n\t\n</%1$s>", modelName);
		else 
			return model.asXml(false, null, false, true);
	}
}
