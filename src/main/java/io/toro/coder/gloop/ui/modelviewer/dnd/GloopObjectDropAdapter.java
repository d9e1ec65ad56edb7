/*
 * Handles drops onto a Gloop model viewer, turning dragged model files or dragged properties into
 * undoable add or move operations on the viewed model. validateDrop gates each drop by the model's
 * read-only state, the transfer type and a placement rule for reference properties. performDrop
 * then branches on the first selected element: files are resolved to models and added, while
 * properties first pass through determineCurrentTransfer, which fills the objects field that
 * performPropertyDrop reads. Both paths end in performObjectDrop, which finds the target parent
 * and position, checks isValidObjectDrop, and either adds the objects or moves them, handing link
 * moves to the move refactoring handler.
 */
package io.toro.coder.gloop.ui.modelviewer.dnd;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.dnd.GloopDNDUtil;
import io.toro.coder.gloop.ui.modelviewer.GloopModelViewer;
import io.toro.coder.gloop.ui.refactoring.MoveGloopObjectHandler;
import io.toro.coder.ui.dnd.CoderDNDUtil;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.beans.Introspector;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

public class GloopObjectDropAdapter extends ViewerDropAdapter {
    /**
     * Filled by determineCurrentTransfer just before performPropertyDrop reads it; file drops pass
     * their own list to performObjectDrop and leave this field untouched.
     */
    private List<GloopObjectObservable<?>> objects;
    private GloopModelViewer modelViewer;
    /**
     * When true, a target model that does not allow extra properties accepts only objects that
     * already belong to it, so only reordering is possible there.
     */
    private boolean respectObjectRules;

    public GloopObjectDropAdapter(GloopModelViewer modelViewer, boolean respectObjectRules) {
        super(modelViewer.getViewer());
        this.modelViewer = modelViewer;
        this.respectObjectRules = respectObjectRules;
    }

    public static void support(GloopModelViewer modelViewer, boolean respectObjectRules) {
        // Move, copy and link are all accepted because the chosen operation later decides between
        // adding, moving and refactoring.
        int operations = DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK;
        Transfer[] transferTypes = new Transfer[] {
                LocalSelectionTransfer.getTransfer()
        };
        modelViewer.getViewer().addDropSupport(operations, transferTypes, new GloopObjectDropAdapter(modelViewer, respectObjectRules));
    }

    @Override
    public boolean performDrop(Object data) {
        if (data instanceof IStructuredSelection) {
            IStructuredSelection selection = (IStructuredSelection) data;
            // Only the first element picks the branch; the file path then filters the rest of the
            // selection to IFile, the property path to GloopObjectObservable.
            if (selection.getFirstElement() instanceof IFile) {
                return performFileDrop(selection);
            } else if (selection.getFirstElement() instanceof GloopPropertyObservable) {
                // Must run before performPropertyDrop, which works on the objects field this call
                // fills.
                determineCurrentTransfer(selection);
                return performPropertyDrop();
            }
        }
        return false;
    }

    @Override
    public boolean validateDrop(Object target, int operation, TransferData transferType) {
        // A null target means the drop is on empty space, so it is checked as a drop on the viewed
        // model itself.
        if (target == null) {
            target = modelViewer.getGloopModel();
        }
        if (!modelViewer.getGloopModel().isReadOnly() && CoderDNDUtil.isLocalTransfer(transferType)) {
            ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
            // With no local selection recorded the drop is allowed here; performDrop later returns
            // false for data that is not a structured selection.
            if (selection == null) {
                return true;
            }
            if (!(selection instanceof IStructuredSelection)) {
                return false;
            }
            Object firstElement = ((IStructuredSelection) selection).getFirstElement();
            // Only the first element is checked here; the drop methods filter the remaining
            // elements by type.
            if (!(firstElement instanceof GloopObjectObservable || firstElement instanceof IFile)) {
                return false;
            }
            if (target instanceof GloopObjectObservable) {
                GloopObjectObservable<?> object = (GloopObjectObservable<?>) target;
                if (object.isReferenceProperty()) {
                    // A reference property only accepts drops after the last reference property of a non-reference parent
                    if (object.getParent() != null && !object.getParent().isReferenceProperty()) {
                        GloopModelObservable parent = object.getParent();
                        // Example: a parent with reference properties [a, b] accepts a drop after
                        // b (index 1 equals size 1), but refuses a drop before or on b and any
                        // drop next to a (index 0).
                        if (getCurrentLocation() == ViewerDropAdapter.LOCATION_AFTER &&
                                parent.getReferenceProperties().indexOf(object) == parent.getReferenceProperties().size() - 1) {
                            return true;
                        }
                    }
                    return false;
                }
                return true;
            }
            // Targets that are not Gloop objects reject the drop.
            return false;
        }
        return false;
    }

    private void determineCurrentTransfer(IStructuredSelection selection) {
        if (selection.getFirstElement() instanceof GloopPropertyObservable) {
            // Non-object elements are dropped before GloopUtil.filterByFirstParent narrows the
            // list; the raw List cast lets the result be assigned to the typed field.
            objects = (List) GloopUtil.filterByFirstParent(
                            Stream.of(selection.toArray())
                                    .filter(GloopObjectObservable.class::isInstance)
                                    .map(GloopObjectObservable.class::cast)
                                    .collect(Collectors.toList())
                    ).stream()
                    .map(GloopObjectObservable.class::cast)
                    .collect(Collectors.toList());
        }
    }

    private boolean performFileDrop(IStructuredSelection selection) {
        Object[] files = selection.toArray();
        // A copy operation adds a full model; every other operation adds a reference to the
        // dropped model's namespace.
        boolean asReference = !CoderDNDUtil.isDropCopy(getCurrentOperation());
        // Keeps files with the "model" extension that pass GloopDNDUtil.validateFile, resolves
        // each by namespace, skips those that fail to resolve, and wraps the rest in observables
        // with their reference properties loaded. An empty result makes isValidObjectDrop reject
        // the drop.
        List<GloopObjectObservable<?>> models =
                Stream.of(files).filter(IFile.class::isInstance).map(IFile.class::cast)
                        .filter(file -> "model".equals(file.getFileExtension()))
                        .filter(file -> GloopDNDUtil.validateFile(modelViewer.getGloopResolver(), file))
                        .map(CoderResourceUtil::getNamespace)
                        .map(namespace -> resolveModel(namespace, asReference))
                        .filter(model -> model != null)
                        .map(model -> {
                            GloopModelObservable modelObservable = (GloopModelObservable) GloopObservableFactory.make(modelViewer.getGloopResolver(), false, null, (GloopObject) model);
                            GloopObservableFactory.loadReferenceProperties(modelViewer.getGloopResolver(), false, modelObservable);
                            return modelObservable;
                        })
                        .collect(Collectors.toList());
        // Dropped files are always added, never moved.
        return performObjectDrop(models, false);
    }

    private boolean performObjectDrop(List<GloopObjectObservable<?>> objects, boolean move) {
        // The parent depends on both the hovered node and the drop location (before, after or on).
        GloopModelObservable targetParent = GloopDNDUtil.getTargetParent(modelViewer, getCurrentTarget(), getCurrentLocation());
        if (isValidObjectDrop(objects, targetParent)) {
            int targetIndex = GloopDNDUtil.getTargetIndex(targetParent, getCurrentTarget(), getCurrentLocation());
            if (!move) {
                modelViewer.getUndoManager().execute(GloopOperationFactory.createAddGloopObjects(targetParent, objects, targetIndex));
            } else {
                // Skip objects from another parent whose name already exists in the target parent
                objects = objects.stream().filter(o -> GloopUtil.isParent((GloopObjectObservable) targetParent, o) || !GloopUtil.containsProperty(targetParent, o.getName()))
                        .collect(Collectors.toList());
                // When every object was filtered out, the drop reports failure and nothing
                // changes.
                if (objects.isEmpty()) {
                    return false;
                }
                if (CoderDNDUtil.isDropLink(getCurrentOperation())) {
                    // Link moves are delegated to the refactoring handler with the viewer's shell,
                    // and the drop reports success whatever that handler does.
                    MoveGloopObjectHandler.refactorMove(
                            modelViewer.getShell(),
                            modelViewer.getUndoManager(),
                            modelViewer.getGloopResolver(),
                            objects, targetParent);
                    return true;
                }
                // A plain move places objects relative to a sibling node instead of the numeric
                // index computed above.
                modelViewer.getUndoManager().execute(
                        GloopOperationFactory.createMoveGloopObjects(targetParent, objects,
                        GloopDNDUtil.getTargetObjectSibling(targetParent, getCurrentTarget(), getCurrentLocation())));
            }
            return true;
        }
        return false;
    }

    /**
     * Only the first object is tested: if it belongs to the viewed model, any operation but copy
     * moves; if not, only link moves; every other case adds clones, so the originals stay where
     * they are.
     */
    private boolean performPropertyDrop() {
        if (objects != null && !objects.isEmpty()) {
            if (GloopUtil.isParent((GloopObjectObservable) modelViewer.getGloopModel(), objects.get(0)) &&
                    !CoderDNDUtil.isDropCopy(getCurrentOperation())) {
                return performObjectDrop(objects, true);
            } else if (!GloopUtil.isParent((GloopObjectObservable) modelViewer.getGloopModel(), objects.get(0)) &&
                    CoderDNDUtil.isDropLink(getCurrentOperation())) {
                return performObjectDrop(objects, true);
            } else {
                List<GloopObjectObservable<?>> copies =
                        objects.stream().map(p -> (GloopObjectObservable<?>) GloopObservableFactory.clone(modelViewer.getGloopResolver(), p))
                                .collect(Collectors.toList());
                return performObjectDrop(copies, false);
            }
        }
        return false;
    }

    /**
     * Rejects a null or empty list, any object that is the target, is a parent of the target
     * (which would drop an object into itself), or whose name the target already holds; then
     * applies the extra-properties rule described at respectObjectRules.
     */
    private boolean isValidObjectDrop(List<GloopObjectObservable<?>> objects, GloopModelObservable targetModel) {
        if (objects != null && !objects.isEmpty()) {
            if (objects.stream().anyMatch(o -> o == targetModel || GloopUtil.isParent(o, targetModel)
                    || GloopUtil.containsProperty(targetModel, o, o.getName()))) {
                return false;
            }
            if (respectObjectRules && !targetModel.isAllowExtraProperties() &&
                    !objects.stream().allMatch(item -> GloopUtil.isParent((GloopObjectObservable) targetModel, item))) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns null both when the resolver finds no model and when it throws GloopException, and
     * performFileDrop skips those nulls.
     */
    private GloopModel resolveModel(String namespace, boolean asReference) {
        try {
            GloopModel model = modelViewer.getGloopResolver().resolveModel(namespace);
            if (model != null) {
                if (asReference) {
                    // asReference yields a new model object, so the rename below applies to the
                    // reference rather than the resolved model.
                    model = model.asReference(namespace, modelViewer.getGloopResolver());
                }
                if (model.getName() != null) {
                    // Introspector.decapitalize lowers only the first letter unless the first two
                    // are capitals, e.g. "Customer" becomes "customer" but "URL" stays "URL".
                    model.setName(Introspector.decapitalize(model.getName()));
                }
            }
            return model;
        } catch (GloopException e) {
            return null;
        }
    }
}
