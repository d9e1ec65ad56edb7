package io.toro.coder.core.databind.model.validation;

import io.toro.coder.core.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Validates a tree of model elements: walks it from an element down through the content provider, makes the
 * context of each element with the context factory from the context of its parent, applies the matching rules
 * and keeps the statuses they return per element, telling the {@link ValidationCycleListener}s.
 */
public class ModelValidator
{
	// Where an element was found in the last walk
	private record Visit(Object parent, ValidationContext parentContext)
	{
	}

	private final Function<Object, ? extends Collection<?>> contentProvider;
	/**
	 * By default every element gets the context of its parent unchanged.
	 */
	private BiFunction<Object, ValidationContext, ValidationContext> contextFactory = (element, parentContext) -> parentContext;
	private final List<ValidationRule> rules = new CopyOnWriteArrayList<>();
	private final List<ValidationCycleListener> listeners = new CopyOnWriteArrayList<>();

	// Guarded by themselves
	private final Map<Object, List<IStatus>> statuses = new IdentityHashMap<>();
	/**
	 * visits is only read or written while holding the lock of statuses. Identity maps keep equal
	 * but distinct elements apart.
	 */
	private final Map<Object, Visit> visits = new IdentityHashMap<>();

	/**
	 * @param contentProvider gives the children of an element
	 */
	public ModelValidator(Function<Object, ? extends Collection<?>> contentProvider)
	{
		this.contentProvider = contentProvider;
	}

	/**
	 * @param contextFactory makes the context of an element from the context of its parent
	 */
	public void setContextFactory(BiFunction<Object, ValidationContext, ValidationContext> contextFactory)
	{
		this.contextFactory = contextFactory;
	}

	public void addRule(ValidationRule rule)
	{
		rules.add(rule);
	}

	public void addRules(ValidationRule... rules)
	{
		Collections.addAll(this.rules, rules);
	}

	public void addValidationCycleListener(ValidationCycleListener listener)
	{
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	/**
	 * @return the statuses found in the last validations
	 */
	public Collection<IStatus> getAllStatuses()
	{
		synchronized (statuses)
		{
			List<IStatus> all = new ArrayList<>();
			statuses.values().forEach(all::addAll);
			return all;
		}
	}

	public void validate(Object root)
	{
		validate(root, new NullProgressMonitor());
	}

	/**
	 * Drops all statuses and validates root and its descendants
	 */
	public void validate(Object root, IProgressMonitor monitor)
	{
		synchronized (statuses)
		{
			statuses.clear();
			visits.clear();
		}
		listeners.forEach(ValidationCycleListener::clear);
		try
		{
			// The root is walked with no parent and the null context as parent context.
			visit(root, null, NullValidationContext.getInstance(), monitor);
		}
		finally
		{
			// In finally, so listeners learn of the end of the cycle even when the content
			// provider or the context factory throws.
			listeners.forEach(ValidationCycleListener::validationDone);
		}
	}

	/**
	 * Drops the statuses of element and of its descendants as last validated, and validates it and its
	 * descendants again, in the context of its parent from the last validation
	 */
	public void validateElement(Object element, IProgressMonitor monitor)
	{
		List<Object> stale = new ArrayList<>();
		Visit visit;
		synchronized (statuses)
		{
			// Read before the entries are removed, so the element keeps the parent and parent
			// context of its last walk.
			visit = visits.get(element);
			stale.add(element);
			// Descendants are found by climbing the parents recorded in the last walk, for every
			// visited element.
			for (Object other : visits.keySet())
			{
				if (other != element && isDescendant(other, element))
				{
					stale.add(other);
				}
			}
			stale.forEach(statuses::remove);
			stale.forEach(visits::remove);
		}
		// Listeners are told outside the lock.
		stale.forEach(object -> listeners.forEach(listener -> listener.clearStatus(object)));
		try
		{
			if (visit != null)
			{
				visit(element, visit.parent(), visit.parentContext(), monitor);
			}
			else
			{
				// An element that was never walked is validated as a root.
				visit(element, null, NullValidationContext.getInstance(), monitor);
			}
		}
		finally
		{
			listeners.forEach(ValidationCycleListener::validationDone);
		}
	}

	private void visit(Object element, Object parent, ValidationContext parentContext, IProgressMonitor monitor)
	{
		// A cancelled walk stops where it is; statuses already found are kept.
		if (element == null || monitor.isCanceled())
		{
			return;
		}
		ValidationContext context = contextFactory.apply(element, parentContext);
		synchronized (statuses)
		{
			// An element reached twice keeps only the parent of its last visit.
			visits.put(element, new Visit(parent, parentContext));
		}
		for (ValidationRule rule : rules)
		{
			for (IStatus status : apply(rule, element, context))
			{
				// Null and OK statuses are not kept.
				if (status != null && !status.isOK())
				{
					synchronized (statuses)
					{
						statuses.computeIfAbsent(element, key -> new ArrayList<>()).add(status);
					}
					listeners.forEach(listener -> listener.putStatus(element, status));
				}
			}
		}
		Collection<?> children = contentProvider.apply(element);
		if (children != null)
		{
			// Cancellation is also checked between children.
			for (Iterator<?> iter = children.iterator(); iter.hasNext() && !monitor.isCanceled();)
			{
				visit(iter.next(), element, context, monitor);
			}
		}
	}

	// A failing rule is logged and doesn't stop the others
	private List<IStatus> apply(ValidationRule rule, Object element, ValidationContext context)
	{
		try
		{
			if (rule.match(element, context))
			{
				List<IStatus> result = rule.validate(element, context);
				// A null result counts as no problems.
				return result != null ? result : Collections.emptyList();
			}
		}
		catch (RuntimeException e)
		{
			ILog.of(ModelValidator.class).log(ExceptionUtil.createMultiStatus(
				"Validation rule " + rule.getClass().getName() + " failed", e)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return Collections.emptyList();
	}

	private boolean isDescendant(Object object, Object ancestor)
	{
		Visit visit = visits.get(object);
		while (visit != null && visit.parent() != null)
		{
			if (visit.parent() == ancestor)
			{
				return true;
			}
			visit = visits.get(visit.parent());
		}
		return false;
	}
}
