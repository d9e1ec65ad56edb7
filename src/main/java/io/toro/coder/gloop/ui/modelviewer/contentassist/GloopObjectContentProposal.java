/*
 * Base for proposals that insert an object into a model tree. The public apply turns the
 * content-assist target into a parent model and an insertion index, and getSuitableParent moves
 * that parent up past reference properties. It then calls the protected apply that subclasses
 * implement. editName is the shared helper subclasses use to start an in-place rename afterwards.
 * A target that is not a Gloop object observable, or that leaves no usable parent, yields a null
 * selection.
 */
package io.toro.coder.gloop.ui.modelviewer.contentassist;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.ui.contentassist.ContentAssistContext;
import io.toro.coder.ui.contentassist.DefaultContentProposal;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.statushandlers.StatusManager;

public abstract class GloopObjectContentProposal extends DefaultContentProposal {
	public GloopObjectContentProposal() {
		super();
	}

	public GloopObjectContentProposal(String label, Image image, String info, String key, String category, int priority,
	    String sortKey) {
		super(label, image, info, key, category, priority, sortKey);
	}

	@Override
	public final ISelection apply(ContentAssistContext contentAssistContext) {
		// Any other target, including null, is ignored.
		if (contentAssistContext.getTarget() instanceof GloopObjectObservable<?>) {
			int index = -1;
			GloopModelObservable parent = null;
			GloopObjectObservable<?> targetObject = (GloopObjectObservable<?>) contentAssistContext.getTarget();
			// A model target means inserting into that model, by default after all of its
			// children.
			if (targetObject instanceof GloopModelObservable) {
				parent = (GloopModelObservable) targetObject;
				index = GloopUtil.getChildrenList((GloopObjectObservable<?>) parent).size();
				// While SWT.MOD2 (Shift on most platforms) is held, the new object goes into the
				// model's own parent, right after the model. For example, a model at index 2 gives
				// index 3.
				if ((contentAssistContext.getModifier() & SWT.MOD2) != 0 && parent.getParent() != null) {
					List<GloopObjectObservable<?>> children = parent.getParent().getProperties();
					index = children.indexOf(parent);
					// If the model is not among its parent's properties, parent stays the model
					// and index stays -1.
					if (index != -1) {
						parent = parent.getParent();
						// indexOf returns at most size minus one, so index + 1 never exceeds size;
						// Math.min only bounds it.
						index = Math.min(index + 1, children.size());
					}
				}
			} else {
				// A non-model target inserts right after itself in its parent, so a target at 0
				// gives index 1. A target with no parent leaves parent null and is rejected below.
				parent = targetObject.getParent();
				if (parent != null) {
					List<GloopObjectObservable<?>> children = parent.getProperties();
					index = children.indexOf(targetObject);
					if (index != -1) {
						index = Math.min(index + 1, children.size());
					}
				}
			}
			// getSuitableParent may replace parent with an ancestor, while index is kept as
			// already computed.
			parent = getSuitableParent(parent);
			if (parent == null) {
				return null;
			}
			return apply(contentAssistContext.getUndoManager(), parent, index);
		}
		return null;
	}

  /**
   * Walks up the parents recursively until it finds one that is not a reference property. If the
   * chain runs out it returns null, and apply then inserts nothing.
   */
  protected GloopModelObservable getSuitableParent(GloopModelObservable parent) {
    if (parent == null) {
      return null;
    }
    if (parent.isReferenceProperty()) {
      return getSuitableParent(parent.getParent());
    }
    return parent;
  }

	/**
	 * Receives a non-null parent and an index that may be -1. Returns the selection to show, or
	 * null if nothing was inserted.
	 */
	protected abstract ISelection apply(UndoManager undoManager, GloopModelObservable targetParent, int targetIndex);

	protected void editName() {
		IHandlerService handlerService = PlatformUI.getWorkbench().getService(IHandlerService.class);
		try {
			// The rename command runs with no triggering event and acts on the current workbench
			// context, which is why callers defer it with asyncExec.
			handlerService.executeCommand("org.eclipse.ui.edit.rename", null);
		} catch (ExecutionException | NotDefinedException | NotEnabledException | NotHandledException e) {
			StatusManager.getManager().handle(ExceptionUtil.createMultiStatus("Failed to edit property name", e),
					StatusManager.LOG | StatusManager.SHOW);
		}
	}
}
