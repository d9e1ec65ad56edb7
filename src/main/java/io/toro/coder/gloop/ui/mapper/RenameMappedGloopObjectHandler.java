/*
 * Renames a property and rewrites the last segment of one map line's target path to the same new
 * name. Both property changes go into one batch operation, which is executed through the undo
 * manager.
 */
package io.toro.coder.gloop.ui.mapper;

import io.toro.coder.core.operation.BatchOperation;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.ui.modelviewer.PropertyEditingSupport;

import java.util.Arrays;

import org.eclipse.swt.widgets.Shell;

public class RenameMappedGloopObjectHandler implements PropertyEditingSupport.RenameHandler {

	private MaplineStepObservable<?> mapLine;

	public RenameMappedGloopObjectHandler(MaplineStepObservable<?> mapLine) {
		this.mapLine = mapLine;
	}

	@Override
	public void rename(Shell activeShell, UndoManager undoManager, GloopPropertyObservable property, String newName) {
		BatchOperation.BatchOperationBuilder batch = new BatchOperation.BatchOperationBuilder("Rename Gloop Property and Map Line");
		batch.addOperation(GloopOperationFactory.createSetProperty(property, "name", newName));

		String[] mapLinePath = mapLine.getTo();
		// Copying leaves the map line's current array unchanged; for example, a target of
		// ["a","b","old"] with newName "x" becomes ["a","b","x"]. An empty path would throw on the
		// next line.
		String[] newMapLinePath = Arrays.copyOf(mapLine.getTo(), mapLinePath.length);
		newMapLinePath[newMapLinePath.length-1] = newName;
		batch.addOperation(GloopOperationFactory.createSetProperty(mapLine, "to", newMapLinePath));

		undoManager.execute(batch.build());
	}

	@Override
	public void cancel(PropertyEditingSupport editingSupport) {
		editingSupport.setRenameHandler(null);
	}

}
