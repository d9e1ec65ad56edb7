/*
 * Turns drops onto a mapper's model viewer tree into variables declared within the mapper's
 * current step. validateDrop decides, while the user drags, whether a target may accept the drop.
 * performDrop then routes by the first selected element: model files are resolved into reference
 * models, and dragged properties are gathered into the objects field and cloned. Both routes end
 * in performObjectDrop, which checks the target parent again and runs a declare operation through
 * the output viewer's undo manager. determineCurrentTransfer must run before performPropertyDrop,
 * because the latter reads only the field the former fills.
 */
package io.toro.coder.gloop.ui.mapper;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.core.model.InvokeableContextObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.dnd.GloopDNDUtil;
import io.toro.coder.gloop.ui.handlers.DeclareGloopObjectHandler;
import io.toro.coder.gloop.ui.modelviewer.GloopModelViewer;
import io.toro.coder.ui.dnd.CoderDNDUtil;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.resolver.GloopResolver;

import java.beans.Introspector;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.TransferData;

public class DeclaredVariableDropAdapter extends ViewerDropAdapter {

	/**
	 * Holds the properties from the latest property drag. It is null until the first such drop and
	 * is replaced only when a new selection starts with a property, so it keeps its old value
	 * between other drops.
	 */
	private List<GloopObjectObservable<?>> objects;

	private GloopModelViewer modelViewer;
	private GloopMapper mapper;

	public DeclaredVariableDropAdapter(GloopModelViewer modelViewer, GloopMapper mapper) {
		super(modelViewer.getViewer());
		this.modelViewer = modelViewer;
		this.mapper = mapper;
	}

	/**
	 * Only structured selections are handled, and only the first element picks the route. A
	 * selection that starts with a file takes the file route, where elements that are not files
	 * are filtered out. Returning false reports that the drop did nothing.
	 */
	public boolean performDrop(Object data) {
		if (data instanceof IStructuredSelection) {
			IStructuredSelection selection = (IStructuredSelection) data;
			if (selection.getFirstElement() instanceof IFile) {
				return performFileDrop(selection);
			} else if (selection.getFirstElement() instanceof GloopPropertyObservable) {
				// gloop object dropping
				determineCurrentTransfer(selection);
				// Reads the objects field that determineCurrentTransfer has just filled from this
				// same selection.
				return performPropertyDrop();
			}
		}
		return false;
	}

	/**
	 * A null target, such as empty space in the tree, falls back to the viewer's root model. Only
	 * local transfers whose first element is a Gloop object or a file get past the checks. The
	 * target must then be a model that is declared within the step or allows extra properties. A
	 * target that is not a model, such as a leaf property, is refused.
	 */
	@Override
	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		if (target == null) {
			target = this.modelViewer.getGloopModel();
		}
		if (!CoderDNDUtil.isLocalTransfer(transferType)) {
			return false;
		}
		ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
		// No local selection can be read yet, so the drop is allowed here; performDrop still
		// rejects any data that is not a structured selection.
		if (selection == null) {
			return true;
		}
		if (!(selection instanceof IStructuredSelection)) {
			return false;
		}

		Object firstElement = ((IStructuredSelection) selection).getFirstElement();
		if (!(firstElement instanceof GloopObjectObservable) && !(firstElement instanceof IFile)) {
			return false;
		}

		if (target instanceof GloopModelObservable) {
			GloopModelObservable targetModel = (GloopModelObservable) target;
			if (GloopUtil.isDeclaredWithinStep(mapper.getInput(), (GloopObjectObservable<?>) targetModel)) {
				return true;
			} else {
				return targetModel.isAllowExtraProperties();
			}
		}

		return false;
	}

	/**
	 * Keeps only the GloopObjectObservable elements, passes them through
	 * GloopUtil.filterByFirstParent, and stores the result in objects through a raw cast. A
	 * selection whose first element is not a property leaves the field unchanged.
	 */
	private void determineCurrentTransfer(IStructuredSelection selection) {
		if (selection.getFirstElement() instanceof GloopPropertyObservable) {
			objects = (List) GloopUtil.filterByFirstParent(
					Stream.of(selection.toArray()).filter(GloopObjectObservable.class::isInstance).map(GloopObjectObservable.class::cast)
							.collect(Collectors.toList()))
					.stream().map(GloopObjectObservable.class::cast).collect(Collectors.toList());
		}
	}

	/**
	 * Only files with the extension "model" are used. Each one is mapped to its namespace and
	 * resolved; models that fail to resolve come back null and are skipped. For example, dropping
	 * a.model and b.txt gives at most one object. If none survive, isValidObjectDrop rejects the
	 * empty list.
	 */
	private boolean performFileDrop(IStructuredSelection selection) {
		Object[] files = selection.toArray();
		List<GloopObjectObservable<?>> models = Stream.of(files).filter(IFile.class::isInstance).map(IFile.class::cast)
				.filter(file -> "model".equals(file.getFileExtension()))
				.map(CoderResourceUtil::getNamespace).map(namespace -> resolveModel(namespace))
				.filter(model -> model != null).map(model -> GloopObservableFactory
						.make(this.modelViewer.getGloopResolver(), false, null, (GloopObject) model))
				.collect(Collectors.toList());
		return performObjectDrop(models, false);
	}

	/**
	 * The target parent comes from the current drop target and location. When clone is true,
	 * cloning happens only after the drop has been validated. The declare operation uses the
	 * output viewer's resolver, model and undo manager rather than modelViewer's, so undoing it
	 * goes through the output viewer's history.
	 */
	private boolean performObjectDrop(List<GloopObjectObservable<?>> objects, boolean clone) {
		GloopModelObservable targetParent = GloopDNDUtil.getTargetParent(this.modelViewer, this.getCurrentTarget(),
				this.getCurrentLocation());

		if (this.isValidObjectDrop(objects, targetParent)) {
			if (clone) {
				objects = objects.stream().map(p -> (GloopObjectObservable<?>) GloopObservableFactory
						.clone(this.modelViewer.getGloopResolver(), p)).collect(Collectors.toList());
			}
			if (objects.isEmpty()) {
				return false;
			}

			AbstractContextEditingStepObservable<?> contextStep = this.mapper.getInput();
			GloopResolver gloopResolver = this.mapper.getOutputViewer().getGloopResolver();
			UndoManager undoManager = this.mapper.getOutputViewer().getUndoManager();
			IUndoableOperation op = DeclareGloopObjectHandler.declareGloopObjects(gloopResolver,
					this.mapper.getOutputViewer().getGloopModel(), contextStep, targetParent, objects);
			undoManager.execute(op);

			return true;
		}
		return false;
	}

	/**
	 * If the viewer's model is the parent of the first dragged object and the operation is not a
	 * copy, cloning is left to performObjectDrop after validation; otherwise clones are made
	 * first. Either way, the objects that get declared are clones.
	 */
	private boolean performPropertyDrop() {
		if (this.objects == null || this.objects.isEmpty()) {
			return false;
		}

		if (GloopUtil.isParent(this.modelViewer.getGloopModel(), this.objects.get(0))
				&& !CoderDNDUtil.isDropCopy(getCurrentOperation())) {
			return performObjectDrop(this.objects, true);
		} else {
			List<GloopObjectObservable<?>> copies = objects.stream().map(
					p -> (GloopObjectObservable<?>) GloopObservableFactory.clone(this.modelViewer.getGloopResolver(), p))
					.collect(Collectors.toList());
			return performObjectDrop(copies, false);
		}
	}

	/**
	 * An invokeable context always accepts the drop. Any other target follows the same rule as
	 * validateDrop. The instanceof test runs before the cast.
	 */
	private boolean isValidObjectDrop(List<GloopObjectObservable<?>> objects, GloopModelObservable targetModel) {
		if (objects == null || objects.isEmpty()) {
			return false;
		}
		if (targetModel instanceof InvokeableContextObservable
				|| GloopUtil.isDeclaredWithinStep(this.mapper.getInput(), (GloopObjectObservable<?>) targetModel)
				|| targetModel.isAllowExtraProperties()) {
			return true;
		}

		return false;
	}

	/**
	 * The resolved model is turned into a reference for its namespace, and its name is
	 * decapitalized, so "Customer" becomes "customer" while "URL" stays "URL". A GloopException
	 * yields null, which performFileDrop filters out.
	 */
	private GloopModel resolveModel(String namespace) {
		try {
			GloopModel model = this.modelViewer.getGloopResolver().resolveModel(namespace);
			if (model != null) {
				model = model.asReference(namespace, this.modelViewer.getGloopResolver());
				if (model.getName() != null) {
					model.setName(Introspector.decapitalize(model.getName()));
				}
			}
			return model;
		} catch (GloopException e) {
			return null;
		}
	}
}
