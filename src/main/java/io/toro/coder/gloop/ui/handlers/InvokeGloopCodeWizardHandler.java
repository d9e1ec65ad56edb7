package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.ui.wizard.codegen.NewInvokeServiceCodeWizard;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the invoke-service code wizard for the selected IFile. When the selection holds none, it
 * uses the active editor's file instead.
 */
public class InvokeGloopCodeWizardHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		Shell shell = HandlerUtil.getActiveShell(event);
		IWorkbench workbench = HandlerUtil.getActiveWorkbenchWindow(event).getWorkbench();
		IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);

		// An empty selection has a null first element, which also takes the editor path.
		if (!(selection.getFirstElement() instanceof IFile)) {
			// The selection from the menus is not valid. Let's try
			// get the active editor part and adapt it into an IFile
			IEditorPart editor = HandlerUtil.getActiveEditor(event);
			IFile file = editor.getAdapter(IFile.class);
			selection = new StructuredSelection(file);
		}

		// Create the wizard with the retrieved selection ...
		NewInvokeServiceCodeWizard wizard = NewInvokeServiceCodeWizard.createInvokeGloopCodeWizard();
		wizard.init(workbench, selection);

		// ... and show it.
		WizardDialog dialog = new WizardDialog(shell, wizard);
		// The handler result is not used, so null is returned after the dialog is shown.
		dialog.open();
		return null;
	}
}
