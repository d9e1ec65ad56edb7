/*
 * Starts inline renaming of the selected Gloop object in the active model viewer and hands the
 * viewer a handler that turns the committed name into a rename refactoring. The handler opens the
 * refactoring in a wizard and, on OK, executes its batch operation through the undo manager it is
 * given. Cancelling the edit detaches the handler from the editing support.
 */
package io.toro.coder.gloop.ui.refactoring;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.core.refactoring.rename.RenameGloopObjectRefactoring;
import io.toro.coder.gloop.ui.handlers.GloopHandlerUtil;
import io.toro.coder.gloop.ui.modelviewer.PropertyEditingSupport;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.window.Window;
import org.eclipse.ltk.ui.refactoring.RefactoringWizardOpenOperation;
import org.eclipse.swt.widgets.Shell;

public class RenameGloopObjectHandler extends AbstractHandler
{
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		// Both a selected object and an active model viewer are required; otherwise the command
		// does nothing.
		GloopHandlerUtil.getSelectedGloopObject(event).ifPresent(gloopObject -> {
			GloopHandlerUtil.getActiveGloopModelViewer(event).ifPresent(modelViewer -> {
				modelViewer.editPropertyName(gloopObject, new RefactoringRenameHandler());
			});
		});
		
		return null;
	}
	
	private class RefactoringRenameHandler implements PropertyEditingSupport.RenameHandler
	{
		/**
		 * The shell and undo manager come from whoever calls rename, not from the command event,
		 * and the batch operation runs only when the wizard returns OK.
		 */
		@Override
		public void rename(Shell activeShell, UndoManager undoManager,
				GloopPropertyObservable property, String newName)
		{
			RenameGloopObjectRefactoring refactoring = new RenameGloopObjectRefactoring(
					property, newName);
			RenameGloopObjectRefactoringWizard wizard = new RenameGloopObjectRefactoringWizard(refactoring);

			RefactoringWizardOpenOperation op = new RefactoringWizardOpenOperation(wizard);
			try
			{
				if (op.run(activeShell, "Failed to rename Gloop property") == Window.OK)
				{
					undoManager.execute(refactoring.getBatchOperationBuilder().build());
				}
			}
			catch (InterruptedException e)
			{
			}
		}

		/**
		 * Detaches this handler from the editing support when editing is cancelled.
		 */
		@Override
		public void cancel(PropertyEditingSupport editingSupport)
		{
			editingSupport.setRenameHandler(null);
		}
	}
}
