package io.toro.coder.ui.contentassist;

import io.toro.coder.core.operation.UndoManager;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;

/**
 * What a proposal is applied to: the control of the content assist, its selection and target, the modifier keys held
 * when the proposal was chosen (e.g. {@code SWT.MOD2}) and the undo manager to execute changes with.
 */
public final class ContentAssistContext
{
	private final Control control;
	private final ISelection selection;
	private final Object target;
	private final int modifier;
	private final UndoManager undoManager;

	/**
	 * Values are kept as given, none checked, so any may be null. The selection and target are a
	 * snapshot taken at creation and do not follow later changes to the control.
	 */
	public ContentAssistContext(Control control, ISelection selection, Object target, int modifier,
		UndoManager undoManager)
	{
		this.control = control;
		this.selection = selection;
		this.target = target;
		this.modifier = modifier;
		this.undoManager = undoManager;
	}

	public Control getControl()
	{
		return control;
	}

	public ISelection getSelection()
	{
		return selection;
	}

	/**
	 * @return the element proposals apply to, may be null
	 */
	public Object getTarget()
	{
		return target;
	}

	/**
	 * @return the SWT modifier keys held when the proposal was chosen
	 */
	public int getModifier()
	{
		return modifier;
	}

	public UndoManager getUndoManager()
	{
		return undoManager;
	}
}
