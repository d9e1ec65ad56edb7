/*
 * Fills in the markup page hooks for YAML: a YAML source viewer, the yaml and yml extensions,
 * parsing with fromYaml and rendering with asYaml.
 */
package io.toro.coder.gloop.ui.wizard;

import io.toro.coder.ui.control.SourceViewerFactory;
import io.toro.gloop.object.property.GloopModel;

import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class NewGloopModelWizardYamlPage extends AbstractNewGloopModelWizardMarkupPage {
	public NewGloopModelWizardYamlPage() {
		super("YAML Page", "YAML Gloop Model", "Create a Gloop Model from YAML");
	}
	
	@Override
	protected SourceViewer createSourceViewer(Composite parent) {
		return SourceViewerFactory.makeYAMLSourceViewer(parent, true, SWT.V_SCROLL | SWT.H_SCROLL);
	}

	@Override
	protected String[] getSupportedExtensions() {
		return new String[] {"yaml", "yml"};
	}

	@Override
	protected GloopModel toGloopModel(String content) {
		try {
			// Any failure, including a result that fails the cast, sets "Invalid YAML" and returns
			// null; on success the error is cleared and the model is named modelName.
			GloopModel model = (GloopModel)GloopModel.fromYaml(content);
			model.setName(modelName);
			updateErrorMessage(null);
			return model;
		} catch (Exception e) {
			updateErrorMessage("Invalid YAML");
			return null;
		}
	}
	
	@Override
	protected String toString(GloopModel model) {
		// An empty model gives an empty editor instead of serialized YAML.
		if (model.getGloopProperties().isEmpty())
			return "";
		else 
			return model.asYaml(true, false);
	}
}
