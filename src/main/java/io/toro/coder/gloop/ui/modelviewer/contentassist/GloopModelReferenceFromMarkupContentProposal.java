/*
 * Supplies a model for the "Model reference from markup" proposal. It runs the new-model wizard
 * without turning off file creation, then returns a new, otherwise empty model that points at the
 * wizard's model path by namespace. The parent class then makes its name unique and inserts it.
 */
package io.toro.coder.gloop.ui.modelviewer.contentassist;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.ui.wizard.NewGloopModelWizard;
import io.toro.coder.gloop.ui.wizard.NewGloopModelWizardSourcePage;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.util.WorkbenchUtil;
import io.toro.gloop.object.property.GloopModel;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;

public class GloopModelReferenceFromMarkupContentProposal extends AbstractGloopModelFromMarkupContentProposal {
    public GloopModelReferenceFromMarkupContentProposal(String category, int priority) {
        super("Model reference from markup", CoderUIPlugin.getImage(Images.MODEL_TYPE), "Creates a model reference from markup, JSON, XML or YAML or JSON schema",
                "model reference from markup mrfm", category, priority, "model reference from markup");
    }

    @Override
    protected GloopModel makeModel() {
        NewGloopModelWizard wizard = new NewGloopModelWizard();
        IStructuredSelection selection = WorkbenchUtil.getActiveResource().map(resource -> new StructuredSelection(resource))
                .orElse(StructuredSelection.EMPTY);
        wizard.init(PlatformUI.getWorkbench(), selection);
        // XML schema is excluded along with NONE, which the plain markup proposal does not do.
        wizard.excludeSources(NewGloopModelWizardSourcePage.Source.NONE, NewGloopModelWizardSourcePage.Source.XML_SCHEMA);
        wizard.setLimitToSelectedIntegrateInstance(true);
        wizard.setOpenOnCreation(false);
        WizardDialog dlg = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
        if (dlg.open() == WizardDialog.OK) {
            GloopModel referenceModel = wizard.getModel().orElse(null);
            // The property name is the model path's last segment without its extension, with the
            // first letter lower-cased. For example, a path ending in "Order.model" gives "order".
            GloopModel model = new GloopModel(StringUtils.uncapitalize(wizard.getModelPath().removeFileExtension().lastSegment()));
            // The reference is the namespace of the same path the wizard reports.
            model.setReference(CoderResourceUtil.getNamespace(wizard.getModelPath()));
            // Without a model from the wizard, the reference is still set and only the referenced
            // model object is left unset.
            if (referenceModel != null) {
                model.setReferenceModel(referenceModel);
            }
            return model;
        }
        // A cancelled dialog returns null, so the parent class inserts nothing.
        return null;
    }
}
