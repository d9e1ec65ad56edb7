/*
 * Builds the convert-to menu for the object in the current workbench selection: one item per type
 * entry except the object's current type, each running the convert command with that type, and
 * then a final item that toggles array-ness by passing the type array. The selection is read each
 * time contributions are made, so the menu reflects the first selected element at that moment.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.handlers.DynamicContributionItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.services.IServiceLocator;

public class ConvertToGloopObjectContribItem extends DynamicContributionItem {

    /**
     * Set in initialize; makeContributions dereferences it, so contributions made before
     * initialize would throw NullPointerException.
     */
    private ISelectionService selectionService;

    public ConvertToGloopObjectContribItem() {
        super("io.toro.coder.gloop.ui.commands.ConvertToGloopObject",
                "io.toro.coder.gloop.ui.commands.AddGloopObject.type");
    }

    @Override
    public void initialize(IServiceLocator serviceLocator) {
        super.initialize(serviceLocator);
        selectionService = serviceLocator.getService(ISelectionService.class);
    }

    @Override
    protected void makeContributions(List<IContributionItem> contribItems, Map<Object,Object> paramValues) {
        // Defaults for a selection that is empty, not structured or not a gloop object: it is
        // treated as a non-array of type object, which hides the object entry.
        boolean isArray = false;
        String objType = "object";
        // Get Current Selection
        ISelection selection = selectionService.getSelection();
        if (selection instanceof IStructuredSelection) {
            Object target = ((IStructuredSelection) selection).getFirstElement();
            if (target instanceof GloopObjectObservable) {
                GloopObjectObservable<?> gloopObject = (GloopObjectObservable<?>)target;
                isArray = gloopObject.isArray();
                objType = gloopObject.getType();
            }
        }

        // Copied into a final local because objType is reassigned above and so cannot be captured
        // by the lambda.
        String skipParam = objType;
        paramValues.forEach((label,param) -> {
            // Do not show current type option
            if (Objects.equals(skipParam, param)) {
                // Returning from the lambda skips only this entry; iteration continues with the
                // next one.
                return;
            }

            CommandContributionItemParameter contribParam = new CommandContributionItemParameter(
                    getServiceLocator(), "", "io.toro.coder.gloop.ui.commands.ConvertToGloopObject", CommandContributionItem.STYLE_PUSH);
            contribParam.icon = GloopUIPlugin.getObjectTypeImageDescriptor((String)param);
            // Concatenating with an empty string turns the Object key into text, so a null key
            // would show as null.
            contribParam.label = label+"";
            contribParam.tooltip = contribParam.label;
            contribParam.parameters = Collections.singletonMap(
                    "io.toro.coder.gloop.ui.commands.AddGloopObject.type",param);
            CommandContributionItem contrib = new CommandContributionItem(contribParam);
            contrib.setVisible(true);
            contribItems.add(contrib);
        });

        CommandContributionItemParameter arrayParam = new CommandContributionItemParameter(
                getServiceLocator(), "", "io.toro.coder.gloop.ui.commands.ConvertToGloopObject", CommandContributionItem.STYLE_PUSH);
        // For a non-array object the toggle shows the current type's icon with the array overlay
        // and reads Array; for an array it shows the plain type icon and reads Non-Array, so the
        // icon previews the result.
        if (!isArray) {
            // Add array overlay
            arrayParam.icon = ImageDescriptor.createFromImage(
                    CoderUIPlugin.getImageWithOverlay(GloopUIPlugin.getObjectTypeImage(objType),
                            Images.ARRAY_OVERLAY,3));
        }
        else {
            arrayParam.icon = GloopUIPlugin.getObjectTypeImageDescriptor(objType);
        }
        arrayParam.label = isArray?"Non-Array":"Array";
        arrayParam.tooltip = arrayParam.label;
        // The literal array is what ConvertToGloopObjectHandler checks to flip the array flag
        // instead of converting types.
        arrayParam.parameters = Collections.singletonMap("io.toro.coder.gloop.ui.commands.AddGloopObject.type","array");
        CommandContributionItem arrayItem = new CommandContributionItem(arrayParam);
        arrayItem.setVisible(true);
        contribItems.add(arrayItem);
    }

}
