/*
 * Makes a tree column editable with one shared single-line text editor, for the property chosen by
 * setEditableProperty ("name" by default). getCellEditor points the name validator at the row
 * being edited, and setValue turns the new text into an undoable set-property operation run by the
 * UndoManager, or passes it to a pending RenameHandler. Edits stay off until setEnable(true),
 * since enabled starts false. A listener on the editor shows an error badge while the text fails
 * validation.
 */
package io.toro.coder.gloop.ui.modelviewer;

import com.google.common.base.Objects;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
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
import org.eclipse.swt.widgets.Shell;

public class PropertyEditingSupport extends EditingSupport
{

	/**
	 * One editor serves every row; the validator is re-aimed in getCellEditor before each edit.
	 */
	private TextCellEditor cellEditor;
	private PropertyNameCellValidator nameValidator;
	private boolean enabled;
	private UndoManager undoManager;
	private String propertyName;
	private Shell shell;
	private RenameHandler renameHandler;

	public PropertyEditingSupport(ColumnViewer viewer, Composite parent, UndoManager undoManager)
	{
		super(viewer);
		this.undoManager = undoManager;
		this.cellEditor = new TextCellEditor(parent, SWT.SINGLE);
		this.cellEditor.setValidator(this.nameValidator = new PropertyNameCellValidator());
		this.cellEditor.addListener(new CellEditorListener(this.cellEditor));
		this.propertyName = "name";
		this.shell = parent.getShell();
	}

	@Override
	protected CellEditor getCellEditor(Object element)
	{
		if (element instanceof GloopObjectObservable)
		{
			GloopObjectObservable<?> objectObservable = (GloopObjectObservable<?>) element;
			// The validator needs both the child and its parent so it can allow the current name
			// and look for sibling clashes.
			this.nameValidator.setChild(objectObservable);
			this.nameValidator.setParent(objectObservable.getParent());
		}
		return cellEditor;
	}

	@Override
	protected boolean canEdit(Object element)
	{
		// Each element is cast to GloopPropertyObservable; read-only and reference properties are
		// never editable.
		GloopPropertyObservable property = (GloopPropertyObservable) element;
		return this.enabled
			&& !GloopUtil.isReadOnly(property)
			&& !(property instanceof GloopObjectObservable
				&& ((GloopObjectObservable<?>) property).isReferenceProperty());
	}

	@Override
	protected Object getValue(Object element)
	{
		GloopPropertyObservable property = (GloopPropertyObservable) element;
		Object value = property.getPropertyValue(this.propertyName);
		// Null becomes "" so the text editor gets a string; setValue compares against this same
		// value.
		return value == null ? "" : value;
	}

	@Override
	protected void setValue(Object element, Object value)
	{
		// An unchanged value runs no operation; a pending rename handler is cleared before its
		// cancel runs, so the field is already null inside the callback.
		if (Objects.equal(getValue(element), value))
		{
			if (renameHandler != null)
			{
				RenameHandler handler = renameHandler;
				renameHandler = null;
				handler.cancel(this);
			}
			return;
		}
		GloopPropertyObservable property = (GloopPropertyObservable) element;
		if (renameHandler != null)
		{
			try
			{
				renameHandler.rename(this.shell, this.undoManager, property, (String) value);
			}
			finally
			{
				// Cleared in finally so the handler is used for one edit only, even if rename
				// throws.
				renameHandler = null;
			}
		}
		else
		{
			// Without a handler the change becomes an undoable operation, so it can be undone
			// through the UndoManager.
			IUndoableOperation op = GloopOperationFactory.createSetProperty(property, this.propertyName, (String) value);
			this.undoManager.execute(op);
		}
	}

	public void setEditableProperty(String propertyName)
	{
		this.propertyName = propertyName;
		// Only "name" is validated; any other property accepts any text.
		switch (propertyName)
		{
		case "name":
			this.cellEditor.setValidator(this.nameValidator);
			break;
		default:
			this.cellEditor.setValidator(null);
		}
	}

	/**
	 * The handler applies to the next changed edit only: setValue clears it after use or after an
	 * unchanged value.
	 */
	public void setRenameHandler(RenameHandler renameHandler)
	{
		this.renameHandler = renameHandler;
	}

	public void setEnable(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void setUndoManager(UndoManager undoManager)
	{
		this.undoManager = undoManager;
	}

	public static interface RenameHandler
	{
		public void rename(Shell shell, UndoManager undoManager, GloopPropertyObservable property, String name);
		public void cancel(PropertyEditingSupport propertyEditingSupport);
	}

	/**
	 * Shows an error image at the left centre of the editor control, with the validator's message
	 * as its description.
	 */
	private class CellEditorListener implements ICellEditorListener
	{
		private CellEditor editor;
		private ControlDecoration deco;

		public CellEditorListener(CellEditor editor)
		{
			this.editor = editor;
			this.deco = new ControlDecoration(editor.getControl(), SWT.LEFT | SWT.CENTER);
			this.deco.hide();
			this.deco.setImage(CoderUIPlugin.getImage(Images.ERROR_OVERLAY));
		}

		@Override
		public void applyEditorValue()
		{
			deco.hide();
		}

		@Override
		public void cancelEditor()
		{
			// Cancelling the editor also tells a pending rename handler.
			if (renameHandler != null) renameHandler.cancel(PropertyEditingSupport.this);
			deco.hide();
		}

		@Override
		public void editorValueChanged(boolean oldValidState, boolean newValidState)
		{
			// getErrorMessage holds the validator's message from the latest check.
			if (newValidState)
			{
				deco.setDescriptionText(null);
				deco.hide();
			}
			else
			{
				deco.setDescriptionText(editor.getErrorMessage());
				deco.show();
			}
		}
	}

}
