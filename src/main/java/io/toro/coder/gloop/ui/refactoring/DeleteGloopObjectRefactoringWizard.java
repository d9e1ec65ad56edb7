/*
 * Wizard for the delete refactoring that adds no input pages of its own and passes the flag value
 * through unchanged to the base class.
 */
package io.toro.coder.gloop.ui.refactoring;

import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;

public class DeleteGloopObjectRefactoringWizard extends RefactoringWizard
{
	public DeleteGloopObjectRefactoringWizard(Refactoring refactoring)
	{
		super(refactoring, 4);
	}

	@Override
	protected void addUserInputPages()
	{
	}
	
	
}
