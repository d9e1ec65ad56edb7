/*
 * Builds the one menu entry for the command that flips a model's "allowExtraProperties" flag. Its
 * label and icon are chosen from the current selection each time the menu is filled. initialize
 * must run first, because it stores the service locator and selection service that
 * getContributionItems reads.
 */
package io.toro.coder.gloop.ui.modelviewer.property;

import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.menus.IWorkbenchContribution;
import org.eclipse.ui.services.IServiceLocator;

public class SetAllowExtraPropertiesContrib extends CompoundContributionItem implements IWorkbenchContribution {

	private ISelectionService selectionService;
	private IServiceLocator serviceLocator;
	
	@Override
	public void initialize(IServiceLocator serviceLocator) {
		
		this.serviceLocator = serviceLocator;
		this.selectionService = serviceLocator.getService(ISelectionService.class);
	}
	
	@Override
	protected IContributionItem[] getContributionItems() {

		// The empty string is passed as the item id.
		CommandContributionItemParameter contribParam = 
				new CommandContributionItemParameter(serviceLocator, "","io.toro.coder.gloop.ui.commands.SetAllowExtraProperties", CommandContributionItem.STYLE_PUSH);
		
		// These defaults describe turning the flag on: the model icon with a star overlay and the
		// "Allow" label.
		contribParam.icon = ImageDescriptor.createFromImage(CoderUIPlugin.getImageWithOverlay(Images.MODEL_TYPE, Images.STAR_OVERLAY, 0));
		contribParam.label = "Allow Extra Properties";
		contribParam.tooltip = contribParam.label;
		
		ISelection selection = selectionService.getSelection();
		// Only the first element of a structured selection is looked at.
		if (selection instanceof IStructuredSelection) {
			Object element = ((IStructuredSelection)selection).getFirstElement();
			if (element instanceof GloopModelObservable) {
				boolean allowExtraProps = ((GloopModelObservable)element).isAllowExtraProperties();
				
				// A model whose flag is true shows "Disallow Extra Properties" with the plain
				// model icon. A false flag, a non-structured selection or any other element keeps
				// the "Allow" defaults.
				if (allowExtraProps) {
					contribParam.icon = CoderUIPlugin.getImageDescriptor(Images.MODEL_TYPE);
					contribParam.label = "Disallow Extra Properties";
					contribParam.tooltip = contribParam.label;
				}
			}
		}

		// A new item is built on every call, so the label follows the selection each time the menu
		// is shown.
		CommandContributionItem contrib = new CommandContributionItem(contribParam);
		contrib.setVisible(true);
		return new IContributionItem[]{contrib};
	}
	
}
