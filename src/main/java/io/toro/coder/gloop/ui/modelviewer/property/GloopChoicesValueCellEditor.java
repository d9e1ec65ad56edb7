/*
 * Combo cell editor for picking one of a set of choices, optionally accepting free text outside
 * the set. Text typed into an editable combo is returned only when no list item is selected.
 */
package io.toro.coder.gloop.ui.modelviewer.property;

import io.toro.coder.ui.util.listener.KeyReleasedListener;

import java.util.Collection;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class GloopChoicesValueCellEditor extends ComboBoxViewerCellEditor {
	private String otherValue;
	private Collection<?> choices;
	
	public GloopChoicesValueCellEditor(Composite parent) {
	    super(parent, SWT.NONE);
	    
	    setContentProvider(ArrayContentProvider.getInstance());
	    setLabelProvider(new LabelProvider());
	    // Tracks the combo text after each key release, so the typed value is current when the
	    // editor is read.
	    getViewer().getCCombo().addKeyListener((KeyReleasedListener)e -> {
	    	otherValue = getViewer().getCCombo().getText();
	    });
    }
	
	public void setAllowOtherValues(boolean allowOtherValues) {
		getViewer().getCCombo().setEditable(allowOtherValues);
	}

	@Override
	protected void doSetValue(Object value) {
		otherValue = null;
		super.doSetValue(value);
		// setChoices must run first, since choices is read whenever the combo is editable and the
		// value is non-null. A value outside the list is shown as text; for example, 42 with
		// choices [1, 2] appears as 42.
		if (getViewer().getCCombo().getEditable() && value != null && !choices.contains(value)) {
			otherValue = String.valueOf(value);
			getViewer().getCCombo().setText(otherValue);
		}
	}

	@Override
	protected Object doGetValue() {
		// A list selection takes precedence over typed text, and a non-editable combo with no
		// selection yields null.
		if (super.doGetValue() != null) {
			return super.doGetValue();
		} else if (getViewer().getCCombo().getEditable()) {
			return otherValue;
		} else {
			return null;
		}
	}
	
	public void setChoices(Collection<?> choices) {
		this.choices = choices;
		setInput(choices);
	}
}
