/*
 * Pastes a selection of Gloop objects into a model viewer as clones. performPaste takes the
 * viewer's first selected node as the target, falling back to the viewed model, keeps only Gloop
 * objects from the pasted selection and narrows them with GloopUtil.filterByFirstParent.
 * performPasteObjects then finds the parent and insertion index and runs one undoable add of the
 * clones; only local-selection transfers are offered.
 */
package io.toro.coder.gloop.ui.modelviewer.dnd;

import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.dnd.GloopDNDUtil;
import io.toro.coder.gloop.ui.dnd.PasteAdapter;
import io.toro.coder.gloop.ui.modelviewer.GloopModelViewer;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.Transfer;

public class GloopObjectPasteAdapter implements PasteAdapter {
    private GloopModelViewer modelViewer;
    /**
     * When true, a parent that does not allow extra properties refuses every paste.
     */
    private boolean respectObjectRules;

    public GloopObjectPasteAdapter(GloopModelViewer modelViewer, boolean respectObjectRules) {
        this.modelViewer = modelViewer;
        this.respectObjectRules = respectObjectRules;
    }

    @Override
    public boolean performPaste(Object data) {
        // The paste goes next to whatever node is currently selected, not to a pointer location as
        // a drop would.
        Object target = modelViewer.getStructuredSelection().getFirstElement();
        if (target == null) {
            target = modelViewer.getGloopModel();
        }
        if (target instanceof GloopObjectObservable) {
            GloopObjectObservable<?> targetObject = (GloopObjectObservable<?>) target;
            if (data instanceof IStructuredSelection) {
                IStructuredSelection selection = (IStructuredSelection) data;
                List<GloopObjectObservable<?>> objects = (List) GloopUtil.filterByFirstParent(
                        Stream.of(selection.toArray())
                                .filter(GloopObjectObservable.class::isInstance)
                                .map(GloopObjectObservable.class::cast)
                                .collect(Collectors.toList())
                ).stream()
                        .map(GloopObjectObservable.class::cast)
                        .collect(Collectors.toList());
                // A selection with no Gloop objects ends the paste with false.
                if (!objects.isEmpty()) {
                    return performPasteObjects(targetObject, objects);
                }
            }
        }
        return false;
    }

    protected boolean performPasteObjects(GloopObjectObservable<?> target, List<GloopObjectObservable<?>> objects) {
        // The parent is looked up as if dropping on the target, while the index below is computed
        // as if dropping after it.
        GloopModelObservable targetParent = GloopDNDUtil.getTargetParent(modelViewer, target, ViewerDropAdapter.LOCATION_ON);
        if (targetParent != null && !GloopUtil.isReadOnly(targetParent)) {
            // Unlike the drop adapter, no exception is made for objects already in this parent,
            // since a paste always adds new objects.
            if (respectObjectRules && !targetParent.isAllowExtraProperties()) {
                return false;
            }
            int targetIndex = GloopDNDUtil.getTargetIndex(targetParent, target, ViewerDropAdapter.LOCATION_AFTER);
            List<GloopObjectObservable<?>> copies =
                    objects.stream().map(p -> (GloopObjectObservable<?>) GloopObservableFactory.clone(modelViewer.getGloopResolver(), p))
                            .collect(Collectors.toList());
            modelViewer.getUndoManager().execute(GloopOperationFactory.createAddGloopObjects(targetParent, copies, targetIndex));
            return true;
        }
        return false;
    }

    @Override
    public Set<Transfer> getTransferTypes() {
        return Collections.singleton(LocalSelectionTransfer.getTransfer());
    }
}
