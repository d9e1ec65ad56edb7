/*
 * Fans one viewer's drop target out to a set of JFace drop adapters, so that several drop
 * behaviours can share the viewer. The static adapt method builds the composite and registers it
 * on the viewer. Each SWT drag event is then replayed on every delegate, in the set's iteration
 * order. A drop is valid when any delegate accepts it, and the drop itself is offered to all of
 * them.
 */
package io.toro.coder.gloop.ui.dnd;

import java.util.Set;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

public class CompositeDropAdapter extends ViewerDropAdapter {
    private Set<ViewerDropAdapter> adapters;

    private CompositeDropAdapter(Viewer viewer, Set<ViewerDropAdapter> adapters) {
        super(viewer);
        this.adapters = adapters;
    }

    public static CompositeDropAdapter adapt(StructuredViewer viewer, int operations, Transfer[] transferTypes,
                                             Set<ViewerDropAdapter> adapters) {
        // The constructor is private, so this is the only way to build one, and the returned
        // composite is already attached to the viewer.
        CompositeDropAdapter dropAdapter = new CompositeDropAdapter(viewer, adapters);
        viewer.addDropSupport(operations, transferTypes, dropAdapter);
        return dropAdapter;
    }

    @Override
    public boolean performDrop(Object data) {
        // There is no early exit: every delegate gets performDrop, and the result is true if at
        // least one returned true.
        boolean valid = false;
        for (ViewerDropAdapter adapter : adapters) {
            if (adapter.performDrop(data)) {
                valid = true;
            }
        }
        return valid;
    }

    @Override
    public void dragEnter(DropTargetEvent event) {
        // Keep the last non-none detail chosen by any delegate
        int detail = event.detail;
        int requested = event.detail;
        for (ViewerDropAdapter adapter : adapters) {
            // Each delegate starts from the operation the user requested. Example: with DROP_COPY
            // requested, the first delegate sets DROP_NONE and the second leaves DROP_COPY, so
            // DROP_COPY is kept. If every delegate returns DROP_NONE, the detail falls back to the
            // original request.
            event.detail = requested;
            adapter.dragEnter(event);
            if (event.detail != DND.DROP_NONE) {
                detail = event.detail;
            }
        }
        event.detail = detail;
        super.dragEnter(event);
    }

    @Override
    public void dragOver(DropTargetEvent event) {
        int detail = event.detail;
        int requested = event.detail;
        for (ViewerDropAdapter adapter : adapters) {
            event.detail = requested;
            adapter.dragOver(event);
            if (event.detail != DND.DROP_NONE) {
                detail = event.detail;
            }
        }
        event.detail = detail;
        super.dragOver(event);
    }

    @Override
    public void dragOperationChanged(DropTargetEvent event) {
        int detail = event.detail;
        int requested = event.detail;
        for (ViewerDropAdapter adapter : adapters) {
            event.detail = requested;
            adapter.dragOperationChanged(event);
            if (event.detail != DND.DROP_NONE) {
                detail = event.detail;
            }
        }
        event.detail = detail;
        super.dragOperationChanged(event);
    }

    @Override
    public void dragLeave(DropTargetEvent event) {
        int detail = event.detail;
        // The detail is not reset between delegates, so each one sees what the previous delegate
        // left.
        for (ViewerDropAdapter adapter : adapters) {
            adapter.dragLeave(event);
            if (event.detail != DND.DROP_NONE) {
                detail = event.detail;
            }
        }
        event.detail = detail;
        super.dragLeave(event);
    }

    @Override
    public boolean validateDrop(Object target, int operation, TransferData transferType) {
        // anyMatch stops at the first delegate that accepts, so later delegates are not asked.
        return adapters.stream().anyMatch(adapter -> adapter.validateDrop(target, operation, transferType));
    }

    public Set<ViewerDropAdapter> getAdapters() {
        // This returns the composite's own set, so changing it changes which delegates receive
        // events.
        return adapters;
    }
}
