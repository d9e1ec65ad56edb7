/*
 * Offers one registered object type as a proposal that inserts a fresh instance of that type into
 * the target parent and then starts a rename. The instance can optionally be flagged as an array.
 * The constructor derives the label, image, info text and search key from the type, and setArray
 * later swaps the image and key between their scalar and array forms. makeGloopObject builds the
 * instance from GloopObjectRegistry. The apply override adds it through the undo manager and
 * defers editName with asyncExec.
 */
package io.toro.coder.gloop.ui.modelviewer.contentassist;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.gloop.object.GloopObjectRegistry;

import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;

public class AddGloopObjectContentProposal extends GloopObjectContentProposal {
    private String objectType;
    private boolean array;

    public AddGloopObjectContentProposal(String objectType, String sortKey, String category, int priority) {
		super(GloopUIPlugin.getObjectTypeLabel(objectType), GloopUIPlugin.getObjectTypeImage(objectType), "Add " + GloopUIPlugin.getObjectTypeLabel(objectType), GloopUIPlugin.getObjectTypeLabel(objectType).toLowerCase(),
		    category, priority, sortKey);
        this.objectType = objectType;
    }

    public void setArray(boolean array) {
        // Returning early when nothing changes keeps the overlay and the " array" suffix from
        // being applied twice.
        if (this.array == array) {
            return;
        }
        this.array = array;
        if (array) {
            this.image = CoderUIPlugin.getImageWithOverlay(this.image, Images.ARRAY_OVERLAY, IDecoration.BOTTOM_RIGHT);
            // For example, a key of "string" becomes "string array".
            this.key += " array";
        } else {
            // Both values are rebuilt from objectType rather than stripped, which restores exactly
            // what the constructor set.
            this.image = GloopUIPlugin.getObjectTypeImage(objectType);
            this.key = GloopUIPlugin.getObjectTypeLabel(objectType).toLowerCase();
        }
    }

    public String getObjectType() {
        return objectType;
    }

    public boolean isArray() {
        return array;
    }

    public GloopObjectObservable<?> makeGloopObject() {
        // The object is made with no parent and an empty resolver; the parent is only given to the
        // add operation in apply.
        GloopObjectObservable<?> gloopObject = GloopObservableFactory.make(CoderGloopResolver.empty(), false, null, GloopObjectRegistry.getRegisteredObjectByType(objectType));
        if (array) {
            gloopObject.setArray(array);
        }
        return gloopObject;
    }

    @Override
    protected ISelection apply(UndoManager undoManager, GloopModelObservable targetParent, int targetIndex) {
        GloopObjectObservable<?> gloopObject = makeGloopObject();
        undoManager.execute(GloopOperationFactory.createAddGloopObject(targetParent, gloopObject, targetIndex));
        // Display.getCurrent() returns null off the UI thread, so apply has to be called on it.
        Display.getCurrent().asyncExec(() -> {
            editName();
        });
        return new StructuredSelection(gloopObject);
    }
}
