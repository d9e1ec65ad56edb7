/*
 * Handles copy and cut for selected maplines. The maplines go on the clipboard both as an
 * in-process selection and as text made of their marshalled steps. Whether this is a cut is
 * decided by comparing the command id with the workbench cut command. A cut removes the maplines
 * through the undo manager, but only after the clipboard has been filled.
 */
package io.toro.coder.gloop.ui.mapper;

import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.ui.handlers.GloopHandlerUtil;
import io.toro.coder.ui.util.ClipboardUtil;
import io.toro.gloop.service.step.mapline.MaplineStep;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.handlers.HandlerUtil;

public class CopyMaplineMapperHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		GloopHandlerUtil.getActiveGloopMapper(event).ifPresent(mapper -> {
			boolean cut = event.getCommand().getId().equals(ActionFactory.CUT.getCommandId());

			IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);

			// Selected elements that are not maplines are ignored. If none are left, nothing is
			// copied.
			List<MaplineStepObservable<?>> maplines = Stream.of(selection.toArray()).filter(MaplineStepObservable.class::isInstance).map(MaplineStepObservable.class::cast).collect(Collectors.toList());
			if (maplines.isEmpty()) {
				return;
			}

			// Place a reference to the selected maplines in the clipboard, as well as their JSON.
			Clipboard clipboard	= new Clipboard(Display.getCurrent());
			try {
				List<Object> contents = new ArrayList<>();
				List<Transfer> transferTypes = new ArrayList<>();

				IStructuredSelection maplinesSelection = new StructuredSelection(maplines);
				// LocalSelectionTransfer keeps the selection object itself, so a paste inside the
				// same workbench can reach the observables and not only text.
				LocalSelectionTransfer.getTransfer().setSelection(maplinesSelection);
				contents.add(maplinesSelection);
				transferTypes.add(LocalSelectionTransfer.getTransfer());

				List<String> textContents = maplines.stream().map(line -> ((MaplineStep) line.getStep()).marshall()).collect(Collectors.toList());
				// Each step's marshalled text is joined with commas inside brackets. For example,
				// two steps A and B give "[A,B]".
				contents.add("[" + String.join(",", textContents) + "]");
				transferTypes.add(TextTransfer.getInstance());
				ClipboardUtil.setContents(clipboard, contents, transferTypes);
			} finally {
				// The Clipboard holds native resources, so it is disposed even if setting the
				// contents throws.
				clipboard.dispose();
			}
			// All cut maplines are deleted by one operation, so one undo restores them together.
			if (cut) {
				GloopHandlerUtil.getActiveUndoManager(event).ifPresent(undoManager -> {
					undoManager.execute(GloopOperationFactory.createDeleteMaplineSteps(maplines));
				});
			}
		});
		return null;
	}
}
