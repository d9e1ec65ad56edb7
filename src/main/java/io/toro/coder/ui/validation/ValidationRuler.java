package io.toro.coder.ui.validation;

import io.toro.coder.core.databind.model.validation.ModelValidator;
import io.toro.coder.core.databind.model.validation.ValidationCycleListener;
import io.toro.coder.ui.control.ruler.RulerColumn;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * A ruler column showing the problems a model validator found: the error, warning or info image beside the rows of
 * elements with statuses, a small error or warning image beside the rows of their ancestors, and the messages as tool
 * tips. The rows' elements are mapped to the validated elements by the key provider; ancestry is decided by the parent
 * advisor.
 */
public class ValidationRuler implements RulerColumn, ValidationCycleListener
{
	private static final int WIDTH = 18;

	// Guarded by itself
	private final Map<Object, List<IStatus>> statuses = new IdentityHashMap<>();
	/**
	 * Statuses are keyed by identity, so the key provider must give back the very instance the
	 * validator passed to putStatus; an equal copy finds nothing.
	 */
	private Function<Object, Object> keyProvider = Function.identity();
	private BiFunction<Object, Object, Boolean> parentAdvisor = (parent, child) -> false;

	/**
	 * Follows the validation cycles of validator
	 */
	public ValidationRuler(ModelValidator validator)
	{
		validator.addValidationCycleListener(this);
	}

	/**
	 * @param keyProvider maps the element of a row to the element the validator validated
	 */
	public void setKeyProvider(Function<Object, Object> keyProvider)
	{
		// A null key provider falls back to identity.
		this.keyProvider = keyProvider != null ? keyProvider : Function.identity();
	}

	/**
	 * @param parentAdvisor tells whether a validated element (first argument) is an ancestor of another
	 */
	public void setParentAdvisor(BiFunction<Object, Object, Boolean> parentAdvisor)
	{
		// A null advisor means no element is an ancestor, so only own statuses are shown.
		this.parentAdvisor = parentAdvisor != null ? parentAdvisor : (parent, child) -> false;
	}

	@Override
	public String getText(Object element)
	{
		return null;
	}

	@Override
	public Image getImage(Object element)
	{
		// An element's own statuses win over its descendants'. Descendants give only the small
		// error or warning image, so an info status alone shows nothing on an ancestor.
		List<IStatus> own = getOwnStatuses(element);
		ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
		if (!own.isEmpty())
		{
			return switch (maxSeverity(own))
			{
				case IStatus.ERROR -> images.getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
				case IStatus.WARNING -> images.getImage(ISharedImages.IMG_OBJS_WARN_TSK);
				default -> images.getImage(ISharedImages.IMG_OBJS_INFO_TSK);
			};
		}
		return switch (maxSeverity(getDescendantStatuses(element)))
		{
			case IStatus.ERROR -> images.getImage(ISharedImages.IMG_DEC_FIELD_ERROR);
			case IStatus.WARNING -> images.getImage(ISharedImages.IMG_DEC_FIELD_WARNING);
			default -> null;
		};
	}

	@Override
	public String getToolTipText(Object element)
	{
		List<IStatus> shown = getOwnStatuses(element);
		if (shown.isEmpty())
		{
			shown = getDescendantStatuses(element);
		}
		// Repeated messages appear once; for example, two children with the same warning give a
		// single line.
		return shown.isEmpty() ? null : shown.stream().map(IStatus::getMessage).distinct().collect(Collectors.joining("\n")); //$NON-NLS-1$
	}

	@Override
	public int getAlignment()
	{
		return SWT.CENTER;
	}

	@Override
	public int getWidth()
	{
		synchronized (statuses)
		{
			// The column is 0 wide, so hidden, while no element has a status.
			return statuses.isEmpty() ? 0 : WIDTH;
		}
	}

	@Override
	public Font getFont()
	{
		return null;
	}

	@Override
	public void clear()
	{
		synchronized (statuses)
		{
			statuses.clear();
		}
	}

	@Override
	public void clearStatus(Object element)
	{
		synchronized (statuses)
		{
			statuses.remove(element);
		}
	}

	@Override
	public void putStatus(Object element, IStatus status)
	{
		synchronized (statuses)
		{
			// Statuses add up per element until clearStatus or clear removes them.
			statuses.computeIfAbsent(element, key -> new ArrayList<>()).add(status);
		}
	}

	@Override
	public void validationDone()
	{
	}

	private List<IStatus> getOwnStatuses(Object element)
	{
		// The key provider runs outside the lock.
		Object key = keyProvider.apply(element);
		synchronized (statuses)
		{
			// The copy lets callers read the statuses without holding the lock.
			return new ArrayList<>(statuses.getOrDefault(key, List.of()));
		}
	}

	private List<IStatus> getDescendantStatuses(Object element)
	{
		Object key = keyProvider.apply(element);
		List<IStatus> found = new ArrayList<>();
		synchronized (statuses)
		{
			// The advisor runs under the lock for every element with statuses. An element never
			// counts as its own descendant, whatever the advisor says.
			statuses.forEach((validated, validatedStatuses) -> {
				if (validated != key && Boolean.TRUE.equals(parentAdvisor.apply(key, validated)))
				{
					found.addAll(validatedStatuses);
				}
			});
		}
		return found;
	}

	private static int maxSeverity(List<IStatus> statuses)
	{
		// An empty list gives OK, which falls to the default branches of the switches.
		return statuses.stream().mapToInt(IStatus::getSeverity).max().orElse(IStatus.OK);
	}
}
