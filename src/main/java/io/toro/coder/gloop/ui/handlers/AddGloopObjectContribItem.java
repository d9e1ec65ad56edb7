/*
 * Turns each label/value entry handed to makeContributions into a push-button menu item that runs
 * the add-object command with that value preset as its type parameter, so picking an item skips
 * the handler's quick menu and adds that type directly.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.ui.handlers.DynamicContributionItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;

public class AddGloopObjectContribItem extends DynamicContributionItem {

    public AddGloopObjectContribItem() {
        super("io.toro.coder.gloop.ui.commands.AddGloopObject",
                "io.toro.coder.gloop.ui.commands.AddGloopObject.type");
    }

    @Override
    protected void makeContributions(List<IContributionItem> contribItems, Map<Object,Object> paramValues) {
        paramValues.forEach((label,param) -> {
            CommandContributionItemParameter contribParam = new CommandContributionItemParameter(
                    getServiceLocator(), "", "io.toro.coder.gloop.ui.commands.AddGloopObject", CommandContributionItem.STYLE_PUSH);
            // The value is cast to String for the icon lookup, so any non-String value fails here
            // with a ClassCastException.
            contribParam.icon = GloopUIPlugin.getObjectTypeImageDescriptor((String)param);
            // Label and tooltip share the same text, so an entry labelled Integer shows as Add
            // Integer in both.
            contribParam.label = "Add "+label;
            contribParam.tooltip = contribParam.label;
            contribParam.parameters = Collections.singletonMap("io.toro.coder.gloop.ui.commands.AddGloopObject.type",param);
            CommandContributionItem contrib = new CommandContributionItem(contribParam);
            contrib.setVisible(true);
            contribItems.add(contrib);
        });
    }

}
