/*
 * Builds the convert-to-step menu: it reads the first element of the current selection and, if it
 * is a step, leaves out the entry matching its type, turning every other label/value entry into a
 * push item that runs the convert-step command with that value as its step type.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.ui.handlers.DynamicContributionItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.services.IServiceLocator;

public class ConvertToGloopStepContribItem extends DynamicContributionItem {

	/**
	 * Assigned in initialize and read by makeContributions, which therefore must run after
	 * initialize.
	 */
	private ISelectionService selectionService;

	public ConvertToGloopStepContribItem() {
		super("io.toro.coder.gloop.ui.commands.ConvertToGloopStep",
				"io.toro.coder.gloop.ui.commands.Step.type");
	}

	@Override
	public void initialize(IServiceLocator serviceLocator) {
		super.initialize(serviceLocator);
		selectionService = serviceLocator.getService(ISelectionService.class);
	}

	@Override
	protected void makeContributions(List<IContributionItem> contribItems, Map<Object, Object> paramValues) {
		// Get Current Selection
		ISelection selection = selectionService.getSelection();
		// Stays empty when the selection is not a step, so nothing is skipped unless an entry's
		// value is itself empty.
		String currentType = "";
		if (selection instanceof IStructuredSelection) {
			Object target = ((IStructuredSelection) selection).getFirstElement();
			if (target instanceof StepObservable) {
				StepObservable<?> step = (StepObservable<?>) target;
				currentType = step.getType();
			}
		}

		// Final copy of currentType, since the reassigned variable cannot be captured by the
		// lambda.
		String skipType = currentType;
		paramValues.forEach((label, param) -> {
			if (Objects.equals(skipType, param)) {
				return;
			}

			CommandContributionItemParameter contribParam = new CommandContributionItemParameter(getServiceLocator(), "",
					"io.toro.coder.gloop.ui.commands.ConvertToGloopStep", CommandContributionItem.STYLE_PUSH);
			contribParam.icon = GloopUIPlugin.getStepTypeImageDescriptor((String) param);
			// The key becomes the label text as is, with no Add prefix, unlike the add-step menu.
			contribParam.label = label + "";
			contribParam.tooltip = contribParam.label;
			contribParam.parameters = Collections.singletonMap("io.toro.coder.gloop.ui.commands.Step.type", param);
			CommandContributionItem contrib = new CommandContributionItem(contribParam);
			contrib.setVisible(true);
			contribItems.add(contrib);
		});
	}
	
}
