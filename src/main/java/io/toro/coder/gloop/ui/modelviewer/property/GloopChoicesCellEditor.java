/*
 * Edits the collection of allowed choice values in a dialog cell, converting items to and from
 * text with the functions set through the setters. It returns a de-duplicated list only when the
 * edit changed something.
 */
package io.toro.coder.gloop.ui.modelviewer.property;

import io.toro.coder.gloop.ui.property.EditValuesDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class GloopChoicesCellEditor<T> extends DialogCellEditor {
	private Function<String, T> fromString;
	private Function<T, String> toString;
	private Function<String, String> validator;

	public GloopChoicesCellEditor(Composite parent) {
		super(parent);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		// A value that is not a Collection counts as no choices. The dialog works on a copy, so
		// the original stays available for comparison.
		Collection<T> choices = (getValue() instanceof Collection) ? (Collection<T>)getValue() : Collections.emptyList();
		Collection<T> newChoices = EditValuesDialog.editValues(cellEditorWindow.getShell(), "Choices",
				"Enter a choice value on each line", fromString, toString, validator, new ArrayList<>(choices));
		
		// Null from the dialog or an unchanged collection leaves the cell as it is. Duplicates are
		// removed after the comparison, keeping first positions, so [a, b, a] becomes [a, b].
		return (newChoices == null || choices.equals(newChoices)) ? null : 
			newChoices.stream().distinct().collect(Collectors.toList());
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
