package io.toro.coder.ui.control.celleditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ICellEditorValidator;

/**
 * A cell editor validator that asks several validators in turn: a value is valid when all of them accept it.
 */
public class CompositeCellEditorValidator implements ICellEditorValidator
{
	private final List<ICellEditorValidator> validators;

	private CompositeCellEditorValidator(List<ICellEditorValidator> validators)
	{
		this.validators = validators;
	}

	/**
	 * @return a validator whose message is that of the first of validators that rejects the value
	 */
	@SafeVarargs
	public static <V extends ICellEditorValidator> CompositeCellEditorValidator of(V... validators)
	{
		// Copied into a list of its own, so later changes to the array passed in do not change
		// this validator.
		List<ICellEditorValidator> list = new ArrayList<>(validators.length);
		for (V validator : validators)
		{
			list.add(validator);
		}
		return new CompositeCellEditorValidator(list);
	}

	@Override
	public String isValid(Object value)
	{
		// Stops at the first rejection, so later validators are not asked; with no validators
		// every value is valid.
		for (ICellEditorValidator validator : validators)
		{
			String message = validator.isValid(value);
			if (message != null)
			{
				return message;
			}
		}
		return null;
	}
}
