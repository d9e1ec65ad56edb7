/*
 * Decorates the elements of a model viewer's tree in two ways. It adds a bottom-left overlay icon
 * to objects declared within a step or descending from a declared variable, and it paints a
 * removal icon after the label of any element whose path matches an entry in the removed-variables
 * list. The setters swap in new lists; when a list is an observable list, the decorator moves its
 * change listener from the old list to the new one, and it also listens to each declared
 * variable's own variables list. Change events become label-provider-changed events so the viewer
 * refreshes the labels affected; removed paths are looked up in the output model given to
 * setOutputModel.
 */
package io.toro.coder.gloop.ui.modelviewer;

import io.toro.coder.core.databind.model.PropertyObservable;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.DeclaredVariableObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.AbstractLabelDecorator;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.util.OverlayImageDescriptor;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.databinding.observable.list.IListChangeListener;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.ListChangeEvent;
import org.eclipse.core.databinding.observable.list.ListDiffEntry;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

public class DeclaredVariableDecorator extends AbstractLabelDecorator {

	/**
	 * Null until setDeclaredVariables is called, and while it is null the image overlay decoration
	 * does nothing.
	 */
	private List<DeclaredVariableObservable> declaredVariables;
	private List<String[]> removedVariables;
	/**
	 * Kept in a field so the same listener instance can later be removed from a list that is being
	 * replaced.
	 */
	private IListChangeListener<String[]> removedVariableListListener =
		this::handleRemovedVariableListChange;
	private GloopModelObservable outputModel;
	private GloopModelViewer modelViewer;
	/**
	 * When false, the removal icon is never painted, whatever the removed list holds.
	 */
	private boolean showUnloaded;

	/**
	 * One listener instance goes on the declared-variables list itself and on every declared
	 * variable's variables list, so the handler receives both kinds of event.
	 */
	private IListChangeListener<GloopObjectObservable<?>> declaredVariableListListener =
		this::handleDeclaredVariableListChanged;

	public DeclaredVariableDecorator(GloopModelViewer modelViewer) {
		this(modelViewer, true);
	}

	public DeclaredVariableDecorator(GloopModelViewer modelViewer, boolean showUnloaded) {
		this.modelViewer = modelViewer;
		this.showUnloaded = showUnloaded;
	}

	@Override
	public void decorate(OverlayImageDescriptor.Builder overlayBuilder, Object element) {
		if (declaredVariables == null) {
			return;
		}
		// The cast is unchecked, so this decorator must only be given GloopObjectObservable
		// elements.
		GloopObjectObservable<?> object = (GloopObjectObservable<?>) element;
		// Being declared directly within the step takes priority; the mustard overlay goes only on
		// descendants that fail that test and are not reference properties.
		if (declaredVariables != null && GloopUtil.isDeclaredWithinStep(declaredVariables, object)) {
			overlayBuilder.bottomLeft(CoderUIPlugin.getImageDescriptor(Images.ADD_OVERLAY));
		}
		else if (GloopUtil.isDeclaredVariableDescendant(object) && !object.isReferenceProperty()) {
			overlayBuilder.bottomLeft(CoderUIPlugin.getImageDescriptor(Images.ADD_MUSTARD_OVERLAY));
		}
	}

	@Override
	public void decorate(GC gc, Object element, Rectangle bounds) {
		if (showUnloaded && removedVariables != null && !removedVariables.isEmpty()) {
			GloopObjectObservable<?> object = (GloopObjectObservable<?>) element;
			// Paths are compared segment by segment with Arrays.equals: a removed entry of two
			// segments "a" and "b" matches only an object whose path is exactly those two
			// segments.
			String[] objPath = GloopUtil.getPath(object, false);
			for (String[] path : removedVariables) {
				if (Arrays.equals(path, objPath)) {
					// The icon is drawn just past the right edge of the current bounds, and the
					// width then grows by 16 so anything painted afterwards starts after it; the
					// break draws it once even if the path is listed twice.
					gc.drawImage(CoderUIPlugin.getImage(Images.REMOVE_VARIABLE),
						bounds.x + bounds.width, bounds.y);
					bounds.width += 16;
					break;
				}
			}
		}
	}

	public void setRemovedVariables(List<String[]> removedVariables) {
		// The listener is detached from the previous list first, so changes to a list that is no
		// longer in use stop refreshing the viewer.
		if (this.removedVariables instanceof IObservableList) {
			((IObservableList<String[]>) this.removedVariables).removeListChangeListener(
				removedVariableListListener);
		}
		this.removedVariables = removedVariables;
		if (this.removedVariables instanceof IObservableList) {
			((IObservableList<String[]>) this.removedVariables).addListChangeListener(
				removedVariableListListener);
		}
	}

	public void setDeclaredVariables(List<DeclaredVariableObservable> declaredVariables) {
		// Both the list listener and the per-variable listeners are taken off the old list before
		// the field changes, because after the swap the old variables can no longer be reached.
		if (this.declaredVariables instanceof IObservableList) {
			((IObservableList) this.declaredVariables)
				.removeListChangeListener(declaredVariableListListener);
		}
		if (this.declaredVariables != null) {
			unobserveDeclaredVariables(this.declaredVariables);
		}
		this.declaredVariables = declaredVariables;
		if (this.declaredVariables instanceof IObservableList) {
			((IObservableList) this.declaredVariables)
				.addListChangeListener(declaredVariableListListener);
		}
		if (this.declaredVariables != null) {
			observeDeclaredVariables(this.declaredVariables);
		}
	}

	public void setOutputModel(GloopModelObservable outputModel) {
		this.outputModel = outputModel;
	}

	private void observeDeclaredVariables(List<DeclaredVariableObservable> declaredVariables) {
		for (DeclaredVariableObservable declaredVariable : declaredVariables) {
			observeDeclaredVariable(declaredVariable);
		}
	}

	private void unobserveDeclaredVariables(List<DeclaredVariableObservable> declaredVariables) {
		for (DeclaredVariableObservable declaredVariable : declaredVariables) {
			unobserveDeclaredVariable(declaredVariable);
		}
	}

	private void observeDeclaredVariable(DeclaredVariableObservable declaredVariable) {
		declaredVariable.getVariables().addListChangeListener(declaredVariableListListener);
	}

	private void unobserveDeclaredVariable(DeclaredVariableObservable declaredVariable) {
		declaredVariable.getVariables().removeListChangeListener(declaredVariableListListener);
	}

	/**
	 * Each diff is handled in its own asyncExec runnable on the viewer's display thread. A
	 * declared variable that is added or removed has its variables list observed or unobserved. A
	 * plain object in a variable's list is traced to the declared variable that owns it. In either
	 * case, every variable of that declared variable gets its label refreshed.
	 */
	private void handleDeclaredVariableListChanged(ListChangeEvent<? extends PropertyObservable> e) {
		for (ListDiffEntry<? extends PropertyObservable> diff : e.diff.getDifferences()) {
			modelViewer.getDisplay().asyncExec(() -> {
				DeclaredVariableObservable declaredVariable = null;
				if (diff.getElement() instanceof DeclaredVariableObservable) {
					declaredVariable = (DeclaredVariableObservable) diff.getElement();
					if (diff.isAddition()) {
						observeDeclaredVariable(declaredVariable);
					}
					else {
						unobserveDeclaredVariable(declaredVariable);
					}
				}
				else if (diff.getElement() instanceof GloopObjectObservable) {
					declaredVariable = GloopUtil.getDeclaredVariableParent(
						(GloopObjectObservable<?>) diff.getElement());
				}
				// No event is fired when no owner is found or the owner has no variables left.
				if (declaredVariable != null && !declaredVariable.getVariables().isEmpty()) {
					fireLabelProviderChanged(new LabelProviderChangedEvent(
						this, declaredVariable.getVariables().toArray()));
				}
			});
		}
	}

	private void handleRemovedVariableListChange(ListChangeEvent<? extends String[]> e) {
		for (ListDiffEntry<? extends String[]> diff : e.diff.getDifferences()) {
			// The path segments are joined with dots, so one holding "root" and "item" becomes
			// "root.item", and it is resolved in the output model with an empty resolver.
			String path = String.join(".", (String[])diff.getElement());
			GloopUtil.findPropertyByPath(CoderGloopResolver.empty(), outputModel, path)
				.ifPresent((property) -> {
					// Paths that match no property are skipped.
					fireLabelProviderChanged(new LabelProviderChangedEvent(this, property));
					// The removal icon is drawn directly with GC rather than as part of the label
					// image, so the tree is redrawn as well.
					modelViewer.getTree().redraw();
				});
		}
	}
}
