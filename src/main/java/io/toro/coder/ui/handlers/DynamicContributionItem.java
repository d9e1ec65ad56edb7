package io.toro.coder.ui.handlers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.IParameter;
import org.eclipse.core.commands.ParameterValuesException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.menus.IWorkbenchContribution;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Menu items made each time the menu shows, one per value of a parameter of a command: subclasses make the items
 * from the values, e.g. one command contribution per value.
 */
public abstract class DynamicContributionItem extends CompoundContributionItem implements IWorkbenchContribution
{
	private final String commandId;
	private final String parameterId;
	/**
	 * Null until initialize is called. Until then the menu has no values and no items.
	 */
	private IServiceLocator serviceLocator;

	/**
	 * @param commandId the id of the command
	 * @param parameterId the id of the parameter of the command whose values the items are made of
	 */
	protected DynamicContributionItem(String commandId, String parameterId)
	{
		this.commandId = commandId;
		this.parameterId = parameterId;
	}

	@Override
	public void initialize(IServiceLocator serviceLocator)
	{
		this.serviceLocator = serviceLocator;
	}

	/**
	 * @return the service locator the item was initialised with
	 */
	protected IServiceLocator getServiceLocator()
	{
		return serviceLocator;
	}

	/**
	 * Makes the items
	 *
	 * @param contribItems the list the items are added to
	 * @param paramValues the values of the parameter, by their names, in their order
	 */
	protected abstract void makeContributions(List<IContributionItem> contribItems, Map<Object, Object> paramValues);

	@Override
	protected IContributionItem[] getContributionItems()
	{
		List<IContributionItem> items = new ArrayList<>();
		// The items are rebuilt from the parameter's current values every time the menu shows.
		// Nothing is cached.
		makeContributions(items, getParameterValues());
		return items.toArray(new IContributionItem[0]);
	}

	@SuppressWarnings("unchecked")
	private Map<Object, Object> getParameterValues()
	{
		ICommandService commandService = serviceLocator == null ? null
			: serviceLocator.getService(ICommandService.class);
		if (commandService == null)
		{
			return Collections.emptyMap();
		}
		// An unknown id gives an undefined command. Its getParameter then throws
		// NotDefinedException, which is caught below.
		Command command = commandService.getCommand(commandId);
		try
		{
			IParameter parameter = command.getParameter(parameterId);
			// A parameter without values gives no items.
			if (parameter == null || parameter.getValues() == null)
			{
				return Collections.emptyMap();
			}
			// The values are copied into a LinkedHashMap, keeping the order of the source map. The
			// unchecked cast is needed because the source map is raw.
			return new LinkedHashMap<>(parameter.getValues().getParameterValues());
		}
		catch (NotDefinedException | ParameterValuesException e)
		{
			// A failure is logged and the menu stays empty, so showing it never throws.
			ILog.of(DynamicContributionItem.class).error("No values of parameter " + parameterId + " of " + commandId, e);
			return Collections.emptyMap();
		}
	}
}
