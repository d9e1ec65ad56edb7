/*
 * Supplies tree structure for Gloop objects, models and array items, and builds on
 * ModelContentProvider, which is handed the property name "changed". Reference models are loaded
 * lazily: when lazyModels and referenceLoadingEnabled are both on, asking whether a reference
 * model has children, or listing them, first loads its reference properties through the resolver.
 * An array item that wraps a Gloop object delegates to that object, and any other array item has
 * no children.
 */
package io.toro.coder.gloop.ui.modelviewer;

import com.google.common.collect.ImmutableSet;

import io.toro.coder.gloop.core.model.GloopArrayItem;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.ui.databind.ModelContentProvider;
import io.toro.gloop.resolver.GloopResolver;

import java.util.Collections;
import java.util.List;

public class GloopObjectContentProvider extends ModelContentProvider {

	private GloopResolver gloopResolver;
	private boolean lazyModels = true;
	private boolean referenceLoadingEnabled = true;

	public GloopObjectContentProvider(GloopResolver gloopResolver) {
		super(ImmutableSet.of("changed"));
		this.gloopResolver = gloopResolver;
	}

	public Object getParent(Object element) {
		if (element instanceof GloopObjectObservable) {
			return ((GloopObjectObservable<?>) element).getParent();
		}
		else if (element instanceof GloopArrayItem) {
			return ((GloopArrayItem) element).getParent();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if (super.hasChildren(element)) {
			return true;
		}
		if (element instanceof GloopObjectObservable) {
			if (element instanceof GloopModelObservable) {
				GloopModelObservable model = (GloopModelObservable) element;
				// Loading here comes first so that model.hasChildren then reflects the referenced
				// properties.
				if (lazyModels && model.isReferenceModel() && referenceLoadingEnabled) {
					GloopObservableFactory.loadReferenceProperties(gloopResolver, false, model);
				}
				// This reads as (reference model and lazyModels) or hasChildren, so a lazy
				// reference model shows an expand arrow even when loading is disabled or finds
				// nothing.
				if (model.isReferenceModel() && lazyModels || model.hasChildren()) {
					return true;
				}
			}
			// Objects that are not models, and models with no children, can still be expanded when
			// they hold array items.
			return !((GloopObjectObservable<?>) element).getArrayItems().isEmpty();
		}
		else if (element instanceof GloopArrayItem) {
			GloopArrayItem item = (GloopArrayItem) element;
			if (item.getRawValue() instanceof GloopObjectObservable) {
				// The wrapped object decides, through the same rules.
				return hasChildren(item.getRawValue());
			}
		}
		return false;
	}

	protected List<? extends Object> listChildren(Object parentElement) {
		List<? extends Object> children = Collections.emptyList();
		if (parentElement instanceof GloopObjectObservable) {
			GloopObjectObservable<?> object = (GloopObjectObservable<?>) parentElement;
			if (object instanceof GloopModelObservable) {
				GloopModelObservable model = (GloopModelObservable) object;
				if (lazyModels && model.isReferenceModel() && referenceLoadingEnabled) {
					GloopObservableFactory.loadReferenceProperties(gloopResolver, false, model);
				}
			}
			children = GloopUtil.getChildrenList(object);
		}
		else if (parentElement instanceof GloopArrayItem) {
			GloopArrayItem item = (GloopArrayItem) parentElement;
			if (item.getRawValue() instanceof GloopObjectObservable) {
				children = listChildren(item.getRawValue());
			}
		}

		// Child reference models are loaded here as well, before the viewer asks about them.
		for (Object child : children) {
			if (child instanceof GloopModelObservable) {
				GloopModelObservable model = (GloopModelObservable) child;
				if (lazyModels && model.isReferenceModel() && referenceLoadingEnabled) {
					GloopObservableFactory.loadReferenceProperties(gloopResolver, false, model);
				}
			}
		}
		return children;
	}

	public void setGloopResolver(GloopResolver gloopResolver) {
		// Only later loads use the new resolver; models that are already loaded stay as they are.
		this.gloopResolver = gloopResolver;
	}

	public void setLazyModels(boolean lazyModels) {
		this.lazyModels = lazyModels;
	}

	public void setReferenceLoadingEnabled(boolean referenceLoadingEnabled) {
		this.referenceLoadingEnabled = referenceLoadingEnabled;
	}
}
