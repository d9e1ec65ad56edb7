/*
 * Builds the dynamic menu entries for the WrapIn command. Each label-to-type pair it is given
 * becomes a push item whose single command parameter is that type, with an icon looked up by type
 * and the label reused as the tooltip.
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

public class WrapInContribItem extends DynamicContributionItem {

	public WrapInContribItem() {
		super("io.toro.coder.gloop.ui.commands.WrapIn",
				"io.toro.coder.gloop.ui.commands.WrapIn.type");
	}

	@Override
	protected void makeContributions(final List<IContributionItem> contribItems,
			final Map<Object, Object> paramValues) {
		paramValues.forEach((label, param) -> {
			final CommandContributionItemParameter contribParam =
					new CommandContributionItemParameter(getServiceLocator(), "",
							"io.toro.coder.gloop.ui.commands.WrapIn", CommandContributionItem.STYLE_PUSH);
			// The parameter value is cast to String, so a value of any other type throws
			// ClassCastException here.
			contribParam.icon = GloopUIPlugin.getStepTypeImageDescriptor((String) param);
			// Concatenating with "" turns any label object into text, and a null label shows as
			// "null".
			contribParam.label = "" + label;
			contribParam.tooltip = contribParam.label;
			contribParam.parameters =
					Collections.singletonMap("io.toro.coder.gloop.ui.commands.WrapIn.type", param);
			final CommandContributionItem contrib = new CommandContributionItem(contribParam);
			contrib.setVisible(true);
			contribItems.add(contrib);


		});
	}

}
