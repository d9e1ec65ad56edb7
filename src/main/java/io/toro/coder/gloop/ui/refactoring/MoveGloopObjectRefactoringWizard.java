/*
 * Wizard for the move refactoring that adds no input pages of its own and passes the flag value
 * through unchanged.
 */
package io.toro.coder.gloop.ui.refactoring;

import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;

public class MoveGloopObjectRefactoringWizard extends RefactoringWizard
{
	public MoveGloopObjectRefactoringWizard(Refactoring refactoring)
	{
		super(refactoring, 4);
	}

	@Override
	protected void addUserInputPages()
	{
	}
	
	
}
