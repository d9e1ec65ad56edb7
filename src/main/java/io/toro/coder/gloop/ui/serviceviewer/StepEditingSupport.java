/*
 * Lets a single-line text cell edit one string property of a step. The property is "comments" by
 * default and can be changed with setEditableProperty. Editing is possible only after
 * setEnable(true), and only for steps that are not read-only. A committed value that differs from
 * the current one becomes a set-property operation executed through the undo manager. The label
 * validator is told the row's step and its parent each time an edit starts. The listener shows a
 * validation error as a decoration next to the text.
 */
package io.toro.coder.gloop.ui.serviceviewer;

import com.google.common.base.Objects;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class StepEditingSupport extends EditingSupport {

    private TextCellEditor cellEditor;
    private StepLabelCellValidator labelValidator;
    /**
     * Starts false, so no cell can be edited until setEnable(true) is called.
     */
    private boolean enabled;
    private UndoManager undoManager;
    private String propertyName;

    public StepEditingSupport(ColumnViewer viewer, Composite parent, UndoManager undoManager) {
        super(viewer);

        this.undoManager = undoManager;

        cellEditor = new TextCellEditor(parent, SWT.SINGLE);
        cellEditor.setValidator(labelValidator = new StepLabelCellValidator());
        cellEditor.addListener(new CellEditorListener(cellEditor));

        propertyName = "comments";
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        // One validator instance serves every row, so it is pointed at this step and its parent
        // before each edit.
        if (element instanceof StepObservable<?>) {
            StepObservable<?> step = (StepObservable<?>) element;
            labelValidator.setChild(step);
            labelValidator.setParent(step.getParent());
        }

        return cellEditor;
    }

    @Override
    protected boolean canEdit(Object element) {
        if (!(element instanceof StepObservable<?>)) {
            return false;
        }

        StepObservable<?> step = (StepObservable<?>) element;
        if (!enabled || GloopUtil.isReadOnly(step)) {
            return false;
        }

        return true;
    }

    @Override
    protected Object getValue(Object element) {
        StepObservable<?> step = (StepObservable<?>) element;
        Object value = step.getPropertyValue(propertyName);

        // A null property is shown as an empty string, so the text cell always receives a String.
        return value == null ? "" : value;
    }

    @Override
    protected void setValue(Object element, Object value) {
        // The new value is compared with the displayed value, so committing "" when the property
        // is null creates no undo operation.
        if (Objects.equal(getValue(element), value)) {
            return;
        }

        StepObservable<?> property = (StepObservable<?>) element;
        // The value is cast to String, which holds for values from the TextCellEditor.
        IUndoableOperation op = GloopOperationFactory.createSetProperty(property, propertyName, (String) value);
        undoManager.execute(op);
    }

    public void setEditableProperty(String propertyName) {
        this.propertyName = propertyName;

        // Only "label" is validated. A null property name makes the switch throw
        // NullPointerException.
        switch (propertyName) {
        case "label":
            cellEditor.setValidator(labelValidator);
            return;
        default:
            // no validation for other properties
            cellEditor.setValidator(null);
        }
    }

    public void setEnable(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUndoManager(UndoManager undoManager) {
        this.undoManager = undoManager;
    }

    private class CellEditorListener implements ICellEditorListener {

        private CellEditor editor;
        private ControlDecoration deco;

        public CellEditorListener(CellEditor editor) {
            this.editor = editor;

            // The error decoration sits at the left centre of the text control and stays hidden
            // until a value is invalid.
            deco = new ControlDecoration(editor.getControl(), SWT.LEFT | SWT.CENTER);
            deco.hide();
            deco.setImage(CoderUIPlugin.getImage(Images.ERROR_OVERLAY));
        }

        @Override
        public void applyEditorValue() {
            deco.hide();
        }

        @Override
        public void cancelEditor() {
            deco.hide();
        }

        @Override
        public void editorValueChanged(boolean oldValidState, boolean newValidState) {
            if (newValidState) {
                deco.setDescriptionText(null);
                deco.hide();

            } else {
                // The validator's message becomes the decoration's description text while the
                // value is invalid.
                deco.setDescriptionText(editor.getErrorMessage());
                deco.show();
            }
        }
    }
}
