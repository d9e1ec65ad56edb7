package io.toro.coder.gloop.ui.serviceviewer.contentassist;

import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.serviceviewer.GloopServiceViewer;
import io.toro.coder.ui.contentassist.TreeViewerContentAssistControlAdapter;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Maps the tree selection to a Gloop model element for content assist, and keeps maplines out of
 * the selection when they are hidden.
 */
public class GloopServiceViewerContentAssistControlAdapter extends TreeViewerContentAssistControlAdapter {
	private GloopServiceViewer gloopViewer;

	public GloopServiceViewerContentAssistControlAdapter(GloopServiceViewer gloopViewer) {
		super(gloopViewer.getViewer());
		this.gloopViewer = gloopViewer;
	}

	@Override
	public Object getTarget() {
		Object target = super.getTarget();
		// Tree rows that stand for a step are turned into that step, so proposals see model
		// elements.
		if (GloopUtil.isAdaptableToInvokeable(target)) {
			target = GloopUtil.adaptToInvokeable(target);
		}
		if (target instanceof MaplineStepObservable) {
			// A mapline is not a target; use its parent step.
			target = ((MaplineStepObservable) target).getParent();
		}
		// Without a target, use the last step or the service itself when it has no steps.
		if (target == null) {
			GloopServiceObservable gloopService = gloopViewer.getGloopService();
			if (gloopService.getSteps().isEmpty()) {
				return gloopService;
			}
			// Falls back to the last top-level step, so new proposals land after it. This expects
			// the viewer to have a service.
			return gloopService.getSteps().get(gloopService.getSteps().size() - 1);
		}
		return target;
	}

	@Override
	public void setSelection(ISelection selection) {
		// If hiding maplines ensure that not selecting a mapline but select parent instead.
		if (!gloopViewer.isShowMaplines() && selection instanceof IStructuredSelection) {
			Object element = ((IStructuredSelection) selection).getFirstElement();
			// Only the first element is checked, and the whole selection is replaced by that
			// mapline's parent.
			if (element instanceof MaplineStepObservable) {
				selection = new StructuredSelection(((MaplineStepObservable) element).getParent());
			}
		}
		super.setSelection(selection);
	}
}
