/*
 * Supplies the cell editors for the value column of a Gloop property tree and writes edited values
 * back. JFace calls canEdit first, then getCellEditor and getValue, and setValue once the edit is
 * committed. One editor instance is built for each kind of value and shared by every row.
 * getCellEditor sets that editor up for the row being edited (choices, numeric type and bounds,
 * string length, char bounds) before handing it out. Writes go through the undo manager when one
 * is set, so they can be undone.
 */
package io.toro.coder.gloop.ui.modelviewer;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.GloopArrayItem;
import io.toro.coder.gloop.core.model.GloopCharObservable;
import io.toro.coder.gloop.core.model.GloopChoicesObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopNumberObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.core.model.GloopStringObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.modelviewer.property.GloopChoicesValueCellEditor;
import io.toro.coder.gloop.ui.property.celleditor.BooleanCellEditor;
import io.toro.coder.gloop.ui.property.celleditor.CellEditorListener;
import io.toro.coder.gloop.ui.property.celleditor.CharCellEditor;
import io.toro.coder.gloop.ui.property.celleditor.DateTimeCellEditor;
import io.toro.coder.gloop.ui.property.celleditor.NumberCellEditor;
import io.toro.coder.ui.control.celleditor.TextAreaDialogCellEditor;
import io.toro.gloop.object.property.GloopBigDecimal;
import io.toro.gloop.object.property.GloopBigInteger;
import io.toro.gloop.object.property.GloopBoolean;
import io.toro.gloop.object.property.GloopByte;
import io.toro.gloop.object.property.GloopChar;
import io.toro.gloop.object.property.GloopDate;
import io.toro.gloop.object.property.GloopDouble;
import io.toro.gloop.object.property.GloopFloat;
import io.toro.gloop.object.property.GloopInteger;
import io.toro.gloop.object.property.GloopLong;
import io.toro.gloop.object.property.GloopObjectObject;
import io.toro.gloop.object.property.GloopShort;
import io.toro.gloop.object.property.GloopString;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.widgets.Composite;

public class PropertyValueEditingSupport extends EditingSupport {
	private TextAreaDialogCellEditor stringEditor;
	private CharCellEditor charEditor;
	private BooleanCellEditor boolEditor;
	private NumberCellEditor numberEditor;
	private GloopChoicesValueCellEditor choicesEditor;
	private DateTimeCellEditor dateEditor;

	/**
	 * Starts false, so no row can be edited until setEnabled(true) is called.
	 */
	private boolean enabled;
	/**
	 * May be null; setValue then writes straight to the property and records no undo step.
	 */
	private UndoManager undoManager;

	/**
	 * Keyed by the exact runtime class of a property's Gloop object, so a subclass of a registered
	 * class finds nothing. Several keys share one editor instance; for example, every numeric type
	 * maps to numberEditor.
	 */
	private Map<Class<?>, CellEditor> typeToCellEditor;

	public PropertyValueEditingSupport(ColumnViewer viewer, Composite parent, UndoManager undoManager) {
		super(viewer);
		this.undoManager = undoManager;
		this.typeToCellEditor = new HashMap<>();

		stringEditor = new TextAreaDialogCellEditor(parent, "String Value");
		// Only the string, char and number editors get a CellEditorListener; the choices, boolean
		// and date editors do not.
		stringEditor.addListener(new CellEditorListener(stringEditor));

		charEditor = new CharCellEditor(parent);
		charEditor.addListener(new CellEditorListener(charEditor));

		numberEditor = new NumberCellEditor(parent);
		numberEditor.addListener(new CellEditorListener(numberEditor));

		choicesEditor = new GloopChoicesValueCellEditor(parent);

		boolEditor = new BooleanCellEditor(parent);

		dateEditor = new DateTimeCellEditor(parent);

		typeToCellEditor.put(GloopString.class, stringEditor);
		typeToCellEditor.put(GloopChar.class, charEditor);
		typeToCellEditor.put(GloopInteger.class, numberEditor);
		typeToCellEditor.put(GloopFloat.class, numberEditor);
		typeToCellEditor.put(GloopDouble.class, numberEditor);
		typeToCellEditor.put(GloopLong.class, numberEditor);
		typeToCellEditor.put(GloopByte.class, numberEditor);
		typeToCellEditor.put(GloopShort.class, numberEditor);
		typeToCellEditor.put(GloopBigInteger.class, numberEditor);
		typeToCellEditor.put(GloopBigDecimal.class, numberEditor);
		typeToCellEditor.put(GloopShort.class, numberEditor);
		typeToCellEditor.put(GloopBoolean.class, boolEditor);
		typeToCellEditor.put(GloopDate.class, dateEditor);
		// Object-typed values are edited as text through the same dialog editor used for strings.
		typeToCellEditor.put(GloopObjectObject.class, stringEditor);
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		// An array item has no editor of its own. It recurses on its parent array and gets the
		// editor chosen for that parent, with the parent's constraints applied.
		if (element instanceof GloopArrayItem) {
			return getCellEditor(((GloopArrayItem) element).getParent());
		}

		if (element instanceof GloopChoicesObservable<?, ?>) {
			GloopChoicesObservable<?, ?> choicesObject = (GloopChoicesObservable<?, ?>) element;
			// A null or empty choice list falls through to the type-based lookup below, so a
			// choices property with no choices is edited like any other value of its type.
			if (choicesObject.getChoices() != null && !choicesObject.getChoices().isEmpty()) {
				choicesEditor.setChoices(choicesObject.getChoices());
				choicesEditor.setAllowOtherValues(choicesObject.isAllowOtherValues());
				return choicesEditor;
			}
		}

		if (element instanceof GloopObjectObservable<?>) {
			GloopObjectObservable<?> object = (GloopObjectObservable<?>) element;

			// Because the editors are shared, the constraints set below overwrite those left by
			// the previously edited row. They must therefore be applied each time, before the
			// editor is returned.
			CellEditor cellEditor = typeToCellEditor.get(object.getGloopObject().getClass());
			if (cellEditor != null) {
				if (object instanceof GloopNumberObservable<?>) {
					GloopNumberObservable<?> num = (GloopNumberObservable<?>) object;
					numberEditor.setNumberType(num.getTypeClass());
					numberEditor.setAllowNull(num.isAllowNull());
					numberEditor.setBounds(num.getMin(), num.getMax());
				} else if (object instanceof GloopStringObservable) {
					GloopStringObservable string = (GloopStringObservable) object;
					stringEditor.setLengthBounds(string.getMinLength(), string.getMaxLength());
				} else if (object instanceof GloopCharObservable) {
					GloopCharObservable chara = (GloopCharObservable) object;
					charEditor.setCharBounds(chara.getMin(), chara.getMax());
					charEditor.setAllowNull(chara.isAllowNull());
				}
			}
			// Null here means the object's class is not registered, and the row gets no editor.
			return cellEditor;
		}

		return null;
	}

	@Override
	protected boolean canEdit(Object element) {
		// The cast requires every row element to be a GloopPropertyObservable.
		GloopPropertyObservable property = (GloopPropertyObservable) element;

		if (!enabled || GloopUtil.isReadOnly(property))
			return false;

		// An item of an array is editable, even though the array itself is rejected below.
		if (property instanceof GloopArrayItem && ((GloopArrayItem) property).getParent() != null)
			return true;

		if (property instanceof GloopObjectObservable) {
			GloopObjectObservable<?> object = (GloopObjectObservable<?>) property;

			if (object.isArray())
				return false;

			CellEditor cellEditor = typeToCellEditor.get(object.getGloopObject().getClass());
			if (cellEditor != null) {
				// Model properties are never edited in place, even when their object class has a
				// registered editor.
				if (object instanceof GloopModelObservable)
					return false;

				return true;
			}
		}

		return false;
	}

	@Override
	protected Object getValue(Object element) {
		GloopPropertyObservable property = (GloopPropertyObservable) element;
		return property.getValue();
	}

	@Override
	protected void setValue(Object element, Object value) {
		// Objects.equals treats two nulls as equal. Re-committing an unchanged value, null
		// included, therefore adds no undo step and sets nothing.
		if (Objects.equals(getValue(element), value))
			return;

		GloopPropertyObservable property = (GloopPropertyObservable) element;

		if (undoManager != null) {
			// Wrapping the change in a set-property operation on the value property records it in
			// the undo history.
			undoManager.execute(GloopOperationFactory.createSetProperty(property, "value", value));
		} else {
			property.setValue(value);
		}

	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setUndoManager(UndoManager undoManager) {
		this.undoManager = undoManager;
	}
}
