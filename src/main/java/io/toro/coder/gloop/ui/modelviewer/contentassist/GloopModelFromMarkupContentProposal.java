/*
 * Supplies the model for the "Model from markup" proposal. It runs the new-model wizard in a modal
 * dialog with file creation and opening turned off, and hands the wizard's in-memory model back to
 * the parent class for naming and insertion.
 */
package io.toro.coder.gloop.ui.modelviewer.contentassist;

import io.toro.coder.gloop.ui.wizard.NewGloopModelWizard;
import io.toro.coder.gloop.ui.wizard.NewGloopModelWizardSourcePage;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.util.WorkbenchUtil;
import io.toro.gloop.object.property.GloopModel;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;

public class GloopModelFromMarkupContentProposal extends AbstractGloopModelFromMarkupContentProposal {
    public GloopModelFromMarkupContentProposal(String category, int priority) {
        super("Model from markup", CoderUIPlugin.getImage(Images.MODEL_TYPE), "Creates a model from markup, JSON, XML or YAML",
                "model from markup mfm", category, priority, "model from markup");
    }

    @Override
    protected GloopModel makeModel() {
        NewGloopModelWizard wizard = new NewGloopModelWizard();
        // The active workbench resource, if there is one, seeds the wizard's selection; otherwise
        // the selection is empty.
        IStructuredSelection selection = WorkbenchUtil.getActiveResource().map(resource -> new StructuredSelection(resource))
                .orElse(StructuredSelection.EMPTY);
        wizard.init(PlatformUI.getWorkbench(), selection);
        // Excluding the NONE source keeps the wizard from offering to start without a source.
        wizard.excludeSources(NewGloopModelWizardSourcePage.Source.NONE);
        wizard.setLimitToSelectedIntegrateInstance(true);
        wizard.setOpenOnCreation(false);
        wizard.setCreateFile(false);
        WizardDialog dlg = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
        if (dlg.open() == WizardDialog.OK) {
            // A confirmed dialog that yields no model still inserts an empty model named "model".
            // A cancelled dialog returns null, so nothing is inserted.
            return wizard.getModel().orElse(new GloopModel("model"));
        }
        return null;
    }
}
