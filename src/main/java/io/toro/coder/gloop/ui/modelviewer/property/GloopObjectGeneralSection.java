/*
 * General properties section for a Gloop object property. makePropertySource supplies a
 * GloopObjectPropertySource for the property rows. setTitle shows the property name, in bold when
 * null is not allowed, with a type icon carrying the object label provider's overlays.
 */
package io.toro.coder.gloop.ui.modelviewer.property;

import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.gloop.ui.modelviewer.GloopObjectLabelProvider;
import io.toro.coder.gloop.ui.property.AbstractPropertyGeneralSection;
import io.toro.coder.gloop.ui.property.GloopPropertySource;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.util.OverlayImageDescriptor;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;

/**
 * GloopObjectGeneralSection displays the general properties of a selected GloopObjectObservable.
 */
public class GloopObjectGeneralSection extends AbstractPropertyGeneralSection<GloopObjectObservable<?>> {

	@Override
	protected GloopPropertySource<GloopObjectObservable<?>> makePropertySource() {
		// A new property source is created on each call.
		return new GloopObjectPropertySource();
	}
	
	@Override
	protected void setTitle(CLabel titleLbl, GloopObjectObservable<?> property) {
		titleLbl.setText(property.getName());
		
		if (!property.isAllowNull()) {
			titleLbl.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT));
		} else {
			// The regular font is set explicitly, so a label previously shown in bold does not
			// stay bold.
			titleLbl.setFont(JFaceResources.getFontRegistry().get(JFaceResources.DIALOG_FONT));
		}

		// The base icon comes from the property's type class and is then decorated by
		// GloopObjectLabelProvider before being turned into an image.
		Image img = GloopUIPlugin.getObjectTypeImage(property.getTypeClass());
		OverlayImageDescriptor.Builder overlayBuilder = new OverlayImageDescriptor.Builder(img);
		GloopObjectLabelProvider.decorateGloopObjectImage(overlayBuilder, property);
		img = CoderUIPlugin.getImage(overlayBuilder.build());
		titleLbl.setImage(img);
	}
}
