/*
 * The comments section for a flow step: the title pairs the step's type label and line number,
 * separated by a colon, with its type icon, and comments can be edited unless GloopUtil reports
 * the step read-only.
 */
package io.toro.coder.gloop.ui.serviceviewer.property;

import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.gloop.ui.property.AbstractPropertyCommentsSection;
import io.toro.coder.gloop.ui.serviceviewer.StepLabelProvider;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;

public class StepCommentsSection extends AbstractPropertyCommentsSection<StepObservable<?>> {

	@Override
	protected void setTitle(CLabel titleLbl, StepObservable<?> property) {
		titleLbl.setText(GloopUIPlugin.getStepTypeLabel(property.getType())+":"+property.getLineNumber());
		Image baseImg = GloopUIPlugin.getStepTypeImage(property.getType());
		Image img = StepLabelProvider.decorateStepImage(baseImg, property);
		// decorateStepImage may return null, in which case the plain type icon is used.
		img = img == null ? baseImg : img;
		titleLbl.setImage(img);
	}

	@Override
	protected boolean isModifiable(StepObservable<?> property) {
		return !GloopUtil.isReadOnly(property);
	}
}
