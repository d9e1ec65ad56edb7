/*
 * Builds the step filter drop-down as check items, one per filter parameter value, followed by a
 * Show Comments item. The superclass is given the ToggleStepFilter command and parameter ids, and
 * makeContributions receives label-to-value pairs. Each item carries its filter value as that
 * parameter, so running it toggles only that filter.
 */
package io.toro.coder.gloop.ui.handlers;

import com.google.common.collect.ImmutableMap;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.handlers.DynamicContributionItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;

public class ToggleStepFilterContribItem extends DynamicContributionItem {

	/**
	 * Maps filter values to image keys, and named parameters reuse the method signature image. A
	 * value missing from this map gives a null key to getImageDescriptor.
	 */
	private static final Map<String, String> paramtoIcon = ImmutableMap.of(
			ToggleStepFilterValues.SHOW_METHOD_SIGNATURES, Images.METHOD_SIGNATURE,
			ToggleStepFilterValues.SHOW_NAMED_PARAMETERS, Images.METHOD_SIGNATURE,
			ToggleStepFilterValues.SHOW_GLOOVY_SCRIPT_LINES, Images.GLOOVY_STEP,
			ToggleStepFilterValues.SHOW_MAP_LINES, Images.MAP_STEP);

	public ToggleStepFilterContribItem() {
		super("io.toro.coder.gloop.ui.commands.ToggleStepFilter",
				"io.toro.coder.gloop.ui.commands.ToggleStepFilter.filter");
	}

	@Override
	protected void makeContributions(List<IContributionItem> contribItems, Map<Object, Object> paramValues) {
		// Each entry's key is used as the label and its value as the filter parameter.
		paramValues.forEach((label, param) -> {
			CommandContributionItemParameter contribParam =
					new CommandContributionItemParameter(getServiceLocator(), "",
							"io.toro.coder.gloop.ui.commands.ToggleStepFilter", CommandContributionItem.STYLE_CHECK);
			contribParam.icon = CoderUIPlugin.getImageDescriptor(paramtoIcon.get(param));
			// Concatenating with an empty string turns the key into a String, and a null key
			// becomes "null".
			contribParam.label = label + "";
			contribParam.tooltip = contribParam.label;
			// The filter value travels as the command parameter, and ToggleStepFilterHandler reads
			// it to pick one preference.
			contribParam.parameters =
					Collections.singletonMap("io.toro.coder.gloop.ui.commands.ToggleStepFilter.filter", param);
			CommandContributionItem contrib = new CommandContributionItem(contribParam);
			contrib.setVisible(true);
			contribItems.add(contrib);
		});

		// The comments item is always added last, after every filter item.
		contribItems.add(makeToggleCommentsCommandContrib());
	}

	/**
	 * This item has no parameters or icon; it runs the ToggleComments command as a check item.
	 */
	private CommandContributionItem makeToggleCommentsCommandContrib() {
		CommandContributionItemParameter contribParam =
				new CommandContributionItemParameter(getServiceLocator(), "",
						"io.toro.coder.gloop.ui.commands.ToggleComments", CommandContributionItem.STYLE_CHECK);
		contribParam.label = "Show Comments";
		contribParam.tooltip = contribParam.label;
		CommandContributionItem contrib = new CommandContributionItem(contribParam);
		contrib.setVisible(true);
		return contrib;
	}

}
