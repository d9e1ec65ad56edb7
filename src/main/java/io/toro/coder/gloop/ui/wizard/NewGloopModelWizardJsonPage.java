/*
 * Provides the JSON variant of the markup page: a JSON source viewer, the "json" file extension,
 * and conversion from editor text to a Gloop model and back.
 */
package io.toro.coder.gloop.ui.wizard;

import io.toro.coder.ui.control.SourceViewerFactory;
import io.toro.gloop.object.property.GloopModel;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class NewGloopModelWizardJsonPage extends AbstractNewGloopModelWizardMarkupPage {

	public NewGloopModelWizardJsonPage() {	
		super("JSON Page", "JSON Gloop Model", "Create a Gloop Model from JSON");
	}

	@Override
	protected SourceViewer createSourceViewer(Composite parent) {
		return SourceViewerFactory.makeJSONSourceViewer(parent, true, SWT.H_SCROLL | SWT.V_SCROLL);
	}

	@Override
	protected int getInitialOffset(IDocument document) {
		try {
			return document.getLineOffset(1)+1;
		} catch (BadLocationException e) {}
		return 0;
	}

	@Override
	protected String[] getSupportedExtensions() {
		return new String[] {"json"};
	}

	@Override
	protected GloopModel toGloopModel(String source) {
		try {
			// A parse failure reports "Invalid JSON" and returns null, while a success clears any
			// earlier error.
			GloopModel model = (GloopModel) GloopModel.fromJson(source);
			model.setName(modelName);
			updateErrorMessage(null);
			return model;
		}catch (Exception e) {
			updateErrorMessage("Invalid JSON");
		}
		return null;
	}

	@Override
	protected String toString(GloopModel model) {
		// An empty model is shown as a skeleton object for the caret offset to land inside.
		if(model.getGloopProperties().isEmpty()) {
			return "{\n\t\n}";
		}
		return model.asJson(true, false);
	}
}
