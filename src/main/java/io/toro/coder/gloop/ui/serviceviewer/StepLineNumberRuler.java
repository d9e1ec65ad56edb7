/*
 * Supplies a right-aligned ruler column of step line numbers in the text font, with script lines
 * drawn dark gray. getText gives each row its number, while getWidth and computeWidth both write
 * the shared width cache. getWidth measures once from the service's last step and keeps that
 * value. computeWidth replaces it with a width measured from the largest visible number.
 * setGloopService must run before getWidth can return anything but 0.
 */
package io.toro.coder.gloop.ui.serviceviewer;

import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.GloovyStepObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.ui.control.ruler.RulerColumn;
import io.toro.coder.ui.util.FontUtil;

import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class StepLineNumberRuler implements RulerColumn, IColorProvider {
	private Font textFont = JFaceResources.getTextFont();
	private GloopServiceObservable gloopService;
	/**
	 * -1 means not yet measured; getWidth fills it lazily and computeWidth overwrites it.
	 */
	private int width = -1;

	public String getText(Object element) {
		// Gloovy script lines and all steps except maplines show their line number.
		if (element instanceof GloovyStepObservable.GloovyScriptLine) {
			return Integer.toString(((GloovyStepObservable.GloovyScriptLine) element).getLineNumber());
		}
		else if (element instanceof StepObservable && !(element instanceof MaplineStepObservable)) {
			return Integer.toString(((StepObservable) element).getLineNumber());
		}
		// Maplines and any other element get no text, so their ruler row stays blank.
		return null;
	}

	public Image getImage(Object element) {
		return null;
	}

	public String getToolTipText(Object element) {
		return null;
	}

	public int getAlignment() {
		return SWT.RIGHT;
	}

	public int getWidth() {
		// Nothing to measure here, so 0 is returned without caching and width stays -1 for a later
		// call.
		if (gloopService == null || gloopService.getSteps().isEmpty()) {
			return 0;
		}
		if (width == -1) {
			GC gc = new GC(textFont.getDevice());
			// Measures the number of the step GloopUtil.getLastStep picks; once cached, later step
			// changes are not reflected until computeWidth runs.
			String lineNumber = Integer.toString(((StepObservable) GloopUtil.getLastStep(gloopService.getSteps()).get()).getLineNumber());
			width = FontUtil.getWidth(gc, lineNumber) + 3; // Plus 3 padding.
			// The GC holds a native graphics resource, so it is released right after measuring.
			gc.dispose();
		}
		return width;
	}

	/**
	 * Takes the largest line number among the elements, e.g. visible numbers 8, 9 and 10 give
	 * "10", whose pixel width plus 3 becomes the cached width. Other element types count as 0, and
	 * an empty list measures "0". Unlike getText, maplines are counted here because they are
	 * StepObservables.
	 */
	public void computeWidth(List<Object> visibleElements) {
		GC gc = new GC(textFont.getDevice());
		int lineNumber = 0;
		for (Object element : visibleElements) {
			int n = 0;
			if (element instanceof StepObservable) {
				n = ((StepObservable) element).getLineNumber();
			}
			else if (element instanceof GloovyStepObservable.GloovyScriptLine) {
				n = ((GloovyStepObservable.GloovyScriptLine) element).getLineNumber();
			}
			if (n > lineNumber) {
				lineNumber = n;
			}
		}
		String lineNumberStr = Integer.toString(lineNumber);
		width = FontUtil.getWidth(gc, lineNumberStr) + 3; // Plus 3 padding.
		gc.dispose();
	}

	public Font getFont() {
		return textFont;
	}

	public void setGloopService(GloopServiceObservable gloopService) {
		this.gloopService = gloopService;
	}

	@Override
	public Color getForeground(Object element) {
		if (element instanceof GloovyStepObservable.GloovyScriptLine) {
			// Only script lines get a color; null leaves every other row in the default color.
			return Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);
		}
		return null;
	}

	@Override
	public Color getBackground(Object element) {
		return null;
	}

}
