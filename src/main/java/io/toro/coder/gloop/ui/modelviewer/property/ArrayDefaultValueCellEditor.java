/*
 * Edits a list-valued default in a property cell through a multi-line value dialog. The dialog
 * converts between items and text using the converters and validator set through the setters.
 * These are read when the dialog opens, so set them beforehand.
 */
package io.toro.coder.gloop.ui.modelviewer.property;

import io.toro.coder.gloop.ui.property.EditValuesDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ArrayDefaultValueCellEditor<T> extends DialogCellEditor {
	private Function<String, T> fromString;
	private Function<T, String> toString;
	private Function<String, String> validator;
	
	public ArrayDefaultValueCellEditor(Composite parent) {
		super(parent);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		// A cell value that is not a List counts as an empty list. The dialog gets a copy, so the
		// original can be compared afterwards.
		List<T> values = getValue() instanceof List ? (List<T>)getValue() : Collections.emptyList();
		List<T> newValues = EditValuesDialog.editValues(cellEditorWindow.getShell(), "Default Value", "Enter a value on each line",
				fromString, toString, validator, new ArrayList<>(values));

		// Null tells DialogCellEditor to keep the current cell value. That happens when the edited
		// list equals the original, and also when the dialog yields null.
		return values.equals(newValues) ? null : newValues;
	}

	public void setFromString(Function<String, T> fromString) {
		this.fromString = fromString;
	}
	
	public void setToString(Function<T, String> toString) {
		this.toString = toString;
	}

	public void setValueValidator(Function<String, String> validator) {
		this.validator = validator;
	}
}
