/*
 * Offers a content-assist entry that declares a new Gloop object of one registered type inside a
 * context-editing step. The constructor derives the label, info text and match key from the type's
 * label. setArray can then switch the entry to an array variant by overlaying the icon and
 * extending the key. When chosen, apply builds the object, runs the declaration through the undo
 * manager, schedules name editing and selects the new object.
 */
package io.toro.coder.gloop.ui.mapper.contentassist;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.gloop.object.GloopObjectRegistry;

import java.util.Collections;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;

public class AddDeclaredGloopObjectContentProposal extends DeclareGloopObjectContentProposal {

	/**
	 * Registered type identifier, used for the label and image and, in apply, to look up the
	 * object template in GloopObjectRegistry.
	 */
	private String objectType;
	private boolean array;
	
	public AddDeclaredGloopObjectContentProposal(AbstractContextEditingStepObservable<?> contextEditingStep, String objectType, String sortKey, String category, int priority) {
		super(contextEditingStep, GloopUIPlugin.getObjectTypeLabel(objectType), GloopUIPlugin.getObjectTypeImage(objectType), 
				"Declare " + GloopUIPlugin.getObjectTypeLabel(objectType), GloopUIPlugin.getObjectTypeLabel(objectType).toLowerCase(), category, priority, sortKey);
		this.objectType = objectType;
	}
	
	public void setArray(boolean array) {
		// Returning early on an unchanged flag keeps the key from gaining a second " array" suffix
		// and the overlay from being stacked twice.
		if (this.array == array)
			return;
		this.array = array;
		if (this.array) {
			// overlay position 3 is the bottom-right corner
			this.image = CoderUIPlugin.getImageWithOverlay(this.image, Images.ARRAY_OVERLAY, 3);
			this.key += " array";
		}
		else {
			// Switching back rebuilds image and key from the type rather than stripping the
			// overlay, so a key "x array" becomes plain "x" again.
			this.image = GloopUIPlugin.getObjectTypeImage(this.objectType);
			this.key = GloopUIPlugin.getObjectTypeLabel(this.objectType).toLowerCase();
		}
	}
	
	@Override
	protected ISelection apply(UndoManager undoManager, GloopModelObservable targetParent, int targetIndex) {
		// The object is made with an empty resolver from the registry's object for the type; the
		// array flag is set afterwards and only when true.
		GloopObjectObservable<?> gloopObject = GloopObservableFactory.make(CoderGloopResolver.empty(), false, null, GloopObjectRegistry.getRegisteredObjectByType(objectType));
		if (array)
			gloopObject.setArray(array);
		
		undoManager.execute(GloopOperationFactory.createDeclareGloopObjects(CoderGloopResolver.empty(), 
				GloopUtil.getRootModel(targetParent), contextEditingStep, targetParent, 
				Collections.singletonList(gloopObject)));

		// asyncExec defers name editing until the current event finishes, after the declaration
		// has run; Display.getCurrent() requires apply to run on the UI thread.
		Display.getCurrent().asyncExec(() -> editName());
		return new StructuredSelection(gloopObject);
	}

}
