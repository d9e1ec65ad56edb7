/*
 * Deletes one selected Gloop object by wrapping it in a delete refactoring and opening that in a
 * refactoring wizard. When the user confirms, the refactoring's batch operation runs through the
 * active undo manager.
 */
package io.toro.coder.gloop.ui.refactoring;

import io.toro.coder.gloop.core.refactoring.delete.DeleteGloopObjectRefactoring;
import io.toro.coder.gloop.ui.handlers.GloopHandlerUtil;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.window.Window;
import org.eclipse.ltk.ui.refactoring.RefactoringWizardOpenOperation;
import org.eclipse.ui.handlers.HandlerUtil;

public class DeleteGloopObjectHandler extends AbstractHandler
{
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		// Nothing happens unless both a selected Gloop object and an active undo manager are
		// available.
		GloopHandlerUtil.getSelectedGloopObject(event).ifPresent(gloopObject -> {
			GloopHandlerUtil.getActiveUndoManager(event).ifPresent(undoManager -> {
				DeleteGloopObjectRefactoring refactoring = new DeleteGloopObjectRefactoring(gloopObject);
				DeleteGloopObjectRefactoringWizard wizard = new DeleteGloopObjectRefactoringWizard(refactoring);
	
				RefactoringWizardOpenOperation op = new RefactoringWizardOpenOperation(wizard);
				try
				{
					// The batch operation is built and executed only when the wizard closes with
					// OK, and it goes through the undo manager rather than being run directly. An
					// interrupted open executes nothing.
					if (op.run(HandlerUtil.getActiveShell(event), "Failed to delete Gloop property") == Window.OK)
					{
						undoManager.execute(refactoring.getBatchOperationBuilder().build());
					}
				}
				catch (InterruptedException e)
				{
				}
			});
		});
		
		return null;
	}
}
