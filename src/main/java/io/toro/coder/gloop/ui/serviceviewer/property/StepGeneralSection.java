/*
 * Fills the header of a step's general properties section and supplies the step property source
 * behind it. The title is the step-type label, a colon and the step's line number, with the
 * step-type icon beside it.
 */
package io.toro.coder.gloop.ui.serviceviewer.property;

import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.gloop.ui.property.AbstractPropertyGeneralSection;
import io.toro.coder.gloop.ui.property.GloopPropertySource;
import io.toro.coder.gloop.ui.serviceviewer.StepLabelProvider;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;

public class StepGeneralSection extends AbstractPropertyGeneralSection<StepObservable<?>> {

	@Override
	protected GloopPropertySource<StepObservable<?>> makePropertySource() {
		return new StepPropertySource();
	}

	@Override
	protected void setTitle(CLabel titleLbl, StepObservable<?> property) {
		titleLbl.setText(GloopUIPlugin.getStepTypeLabel(property.getType()) + ":" + property.getLineNumber());
		Image baseImg = GloopUIPlugin.getStepTypeImage(property.getType());
		Image img = StepLabelProvider.decorateStepImage(baseImg, property);
		// Falls back to the plain type icon when decoration yields null.
		img = img == null ? baseImg : img;
		titleLbl.setImage(img);
	}

}
