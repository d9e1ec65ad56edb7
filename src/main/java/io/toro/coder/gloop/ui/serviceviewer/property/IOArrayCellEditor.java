/*
 * A table cell editor whose button opens a dialog for picking an array in a Gloop model, as an
 * input or output array depending on selectInput, and yields the chosen array's path as a String
 * array. The setters only store values that openDialogBox passes straight to the dialog factory,
 * so they must be called before the button is pressed.
 */
package io.toro.coder.gloop.ui.serviceviewer.property;

import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.gloop.resolver.GloopResolver;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class IOArrayCellEditor extends DialogCellEditor {

	private boolean selectInput;
	private GloopModelObservable model;
	private GloopObjectObservable<?> currentArray;
	private GloopResolver gloopResolver;

	public IOArrayCellEditor(Composite parent) {
		super(parent);
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		GloopObjectSelectionDialog dlg = null;
		if (selectInput) {
			dlg = GloopObjectSelectionDialog.makeSelectArrayInputDialog(cellEditorWindow.getShell(), 
					model, currentArray, gloopResolver);
		} else {
			dlg = GloopObjectSelectionDialog.makeSelectArrayOutputDialog(cellEditorWindow.getShell(), 
					model, currentArray, gloopResolver);
		}
		// OK with None returns an empty path, shown as an empty label; Cancel returns null, which
		// DialogCellEditor treats as no new value.
		if (dlg.open() == Window.OK) {
			if (dlg.isNoneSelected()) {
				return new String[0];
			} else {
				return GloopUtil.getPath(dlg.getSelectedObject(), false);
			}
		} else {
			return null;
		}
	}

	public void setSelectInput(boolean selectInput) {
		this.selectInput = selectInput;
	}

	public void setModel(GloopModelObservable model) {
		this.model = model;
	}

	public void setCurrentArray(GloopObjectObservable<?> currentArray) {
		this.currentArray = currentArray;
	}
	
	public void setGloopResolver(GloopResolver gloopResolver) {
		this.gloopResolver = gloopResolver;
	}

	@Override
	protected void updateContents(Object value) {
		// Path segments are joined with dots, e.g. {"a", "b"} shows as "a.b".
		getDefaultLabel().setText(value == null ? "" : String.join(".", (String[])value));
	}
}
