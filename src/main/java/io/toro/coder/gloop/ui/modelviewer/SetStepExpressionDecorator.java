/*
 * Paints a set-expression marker after a tree row's label for output properties that are targets
 * of set steps in the current mapline step list. A property that is itself a step's target gets an
 * icon and, for short expressions, the expression text. A property that only matches a target
 * through a sub-path gets a disabled icon. Listeners on the step list, if it is observable, and on
 * each set step's expression, evaluate and to properties fire label changes and redraw the tree.
 * Drawing widens the shared bounds rectangle, so later decorations move right. setLineSteps
 * switches the listened-to list, and dispose clears it.
 */
package io.toro.coder.gloop.ui.modelviewer;

import io.toro.coder.core.databind.model.ModelPropertyChangeEvent;
import io.toro.coder.core.databind.model.ModelPropertyChangeListener;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopStringObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.SetStepObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.AbstractLabelDecorator;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.util.FontUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.core.databinding.observable.list.IListChangeListener;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.ListChangeEvent;
import org.eclipse.core.databinding.observable.list.ListDiffEntry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

public class SetStepExpressionDecorator extends AbstractLabelDecorator {
	private GloopModelViewer modelViewer;
	/**
	 * May be null; decorate draws nothing while this is null or empty.
	 */
	private List<MaplineStepObservable<?>> lineSteps;
	/**
	 * Used only to map a step's target path back to the tree element whose label must refresh.
	 */
	private GloopModelObservable outputModel;

	private IListChangeListener<MaplineStepObservable<?>> listListener;
	private ModelPropertyChangeListener setStepListener;

	public SetStepExpressionDecorator(GloopModelViewer modelViewer) {
		this.modelViewer = modelViewer;
		// Each method reference is evaluated once and kept, so the same listener object can be
		// removed later; a fresh reference would not match the registered one.
		this.listListener = this::handleListChange;
		this.setStepListener = this::handleSetStepChanged;
	}

	@Override
	public void decorate(GC gc, Object element, Rectangle bounds) {
		if (lineSteps == null || lineSteps.isEmpty())
			return;

		if (element instanceof GloopObjectObservable<?>) {
			GloopObjectObservable<?> object = (GloopObjectObservable<?>) element;

			// Check if direct set-expression
			SetStepObservable setStep = findSetStep(object);
			boolean indirect = false;
			if (setStep == null) {
				// Check indirect
				setStep = findIndirectSetStep(object);
				indirect = true;
			}

			if (setStep != null) {
				// Quotes are added only for a direct step that targets a string and is not
				// evaluated, since its expression is then a literal string value.
				decorateStep(gc, setStep, indirect, !indirect && object instanceof GloopStringObservable && !setStep.isEvaluate(), bounds);
			}
		}
	}

	public void setOutputModel(GloopModelObservable outputModel) {
		this.outputModel = outputModel;
	}

	public void setLineSteps(List<MaplineStepObservable<?>> lineSteps) {
		// Listeners come off the old list and its set steps before the field is replaced, so the
		// old list stops causing redraws. Passing null clears everything, which dispose relies on.
		if (this.lineSteps instanceof IObservableList) {
			((IObservableList<MaplineStepObservable<?>>) this.lineSteps).removeListChangeListener(listListener);
		}
		if (this.lineSteps != null) {
			unobserveSetSteps(this.lineSteps);
		}

		this.lineSteps = lineSteps;
		if (this.lineSteps instanceof IObservableList) {
			((IObservableList<MaplineStepObservable<?>>) this.lineSteps).addListChangeListener(listListener);
		}
		if (this.lineSteps != null) {
			observeSetSteps(this.lineSteps);
		}
	}

	@Override
	public void dispose() {
		setLineSteps(null);
		setOutputModel(null);
	}

	private void handleListChange(ListChangeEvent<? extends MaplineStepObservable<?>> e) {
		for (ListDiffEntry<? extends MaplineStepObservable<?>> diff : e.diff.getDifferences()) {
			if (diff.getElement() instanceof SetStepObservable) {
				SetStepObservable setStep = (SetStepObservable) diff.getElement();
				// A step removed from the list is unobserved, so it no longer causes redraws.
				if (diff.isAddition()) {
					observeSetStep(setStep);
				} else {
					unobserveSetStep(setStep);
				}
				// The step's target row is found in the output model by path and refreshed.
				// Nothing is redrawn when no property matches.
				GloopUtil.findPropertyByPath(CoderGloopResolver.empty(),outputModel, setStep.getToString()).ifPresent(property -> {
					fireLabelProviderChanged(new LabelProviderChangedEvent(this, property));
					if (modelViewer != null) {
						modelViewer.getTree().redraw();
					}
				});
			}
		}
	}

	private void handleSetStepChanged(ModelPropertyChangeEvent e) {
		// The event source is passed as the element to relabel. The whole tree is then redrawn so
		// the new text and width appear.
		fireLabelProviderChanged(new LabelProviderChangedEvent(this, e.getSource()));
		if (modelViewer != null) {
			modelViewer.getTree().redraw();
		}
	}

	private void observeSetSteps(List<MaplineStepObservable<?>> steps) {
		for (MaplineStepObservable<?> step : steps) {
			if (step instanceof SetStepObservable) {
				observeSetStep((SetStepObservable) step);
			}
		}
	}

	private void unobserveSetSteps(List<MaplineStepObservable<?>> steps) {
		for (MaplineStepObservable<?> step : steps) {
			if (step instanceof SetStepObservable) {
				unobserveSetStep((SetStepObservable) step);
			}
		}
	}

	private void observeSetStep(SetStepObservable setStep) {
		// These three properties drive the drawing: the text, the icon variant and which row gets
		// decorated.
		setStep.addModelPropertyChangeListener("expression", setStepListener);
		setStep.addModelPropertyChangeListener("evaluate", setStepListener);
		setStep.addModelPropertyChangeListener("to", setStepListener);
	}

	private void unobserveSetStep(SetStepObservable setStep) {
		setStep.removePropertyChangeListener("expression", setStepListener);
		setStep.removePropertyChangeListener("evaluate", setStepListener);
		setStep.removePropertyChangeListener("to", setStepListener);
	}

	private void decorateStep(GC gc, SetStepObservable step, boolean indirect, boolean quote, Rectangle bounds) {
		Image img = null;

		if (!indirect) {
			if (step.isEvaluate()) {
				// Evaluated expressions get the icon with a mustard overlay, which sets them apart
				// from literal values.
				img = CoderUIPlugin.getImageWithOverlay(Images.SET_EXPRESSION, Images.MUSTARD_OVERLAY, 1);
			} else {
				img = CoderUIPlugin.getImage(Images.SET_EXPRESSION);
			}

			// Drawing starts at the right edge of what is already painted. bounds.width then grows
			// by the image width plus a 2-pixel gap, so later drawing lands further right.
			gc.drawImage(img, bounds.x + bounds.width, bounds.y);
			bounds.width += img.getImageData().width + 2;

			String expression = step.getExpression();

			// A null expression, or one over 60 characters, shows only the icon.
			if (expression == null || expression.length() > 60)
				return;

			if (quote)
				expression = "\"" + StringEscapeUtils.escapeJava(expression) + "\"";

			gc.setForeground(CoderUIPlugin.getColor("CODER_COLOR_EXPRESSION"));
			gc.setFont(JFaceResources.getTextFont());
			// The text is centred vertically. For a row 20 high and a font 14 high, it is drawn at
			// y + 10 - 7, which is 3 pixels down.
			gc.drawString(expression, bounds.x + bounds.width, bounds.y + (bounds.height / 2) - (gc.getFontMetrics().getHeight() / 2), true);
			bounds.width += FontUtil.getWidth(gc, expression);
		} else {
			gc.drawImage(CoderUIPlugin.getDisabledImage(Images.SET_EXPRESSION), bounds.x + bounds.width, bounds.y);
			// Indirect targets advance the width by a fixed 18 pixels rather than by the image's
			// measured width.
			bounds.width += 18;
		}
	}

	private SetStepObservable findIndirectSetStep(GloopObjectObservable<?> object) {
		String[] objPath = GloopUtil.getPath(object, false);

		for (MaplineStepObservable<?> step : lineSteps) {
			if (step instanceof SetStepObservable) {
				// Steps are checked in list order, and the first set step that passes isSubPath
				// for this object's path wins.
				if (GloopUtil.isSubPath(objPath, step.getTo()))
					return (SetStepObservable) step;
			}
		}

		return null;
	}

	private SetStepObservable findSetStep(GloopObjectObservable<?> object) {
		String[] objPath = GloopUtil.getPath(object, false);

		for (MaplineStepObservable<?> step : lineSteps) {
			if (step instanceof SetStepObservable) {
				// A direct match needs the object's full path to equal the step's target path
				// element by element; the first such step in list order is returned.
				if (Arrays.equals(objPath, step.getTo()))
					return (SetStepObservable) step;
			}
		}

		return null;
	}
}
