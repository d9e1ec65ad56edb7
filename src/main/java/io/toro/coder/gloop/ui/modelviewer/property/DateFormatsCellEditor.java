/*
 * Opens the date-format dialog for a list-valued cell and returns the edited list only when it
 * differs from the current one.
 */
package io.toro.coder.gloop.ui.modelviewer.property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DateFormatsCellEditor extends DialogCellEditor {
	
	public DateFormatsCellEditor(Composite parent) {
		super(parent);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		List<String> formats = getValue() instanceof List ? (List<String>)getValue() : Collections.emptyList();
		// The copy matters because the dialog clears and refills the list it is given. Without it,
		// the original would change before the comparison, and the empty list would reject the
		// clear.
		List<String> newFormats = EditDateFormatsDialog.editDateFormats(cellEditorWindow.getShell(), new ArrayList<>(formats));

		return formats.equals(newFormats) ? null : newFormats;
	}

}
