/*
 * Puts a search field above the Common Navigator's tree; each change schedules a search that
 * stores the trimmed, lower-case text in a SearchFilter, puts that filter back on the viewer if it
 * was dropped, refreshes, and expands the whole tree when the text is not empty. The filter keeps
 * an element whose label contains the text, or that any TextSearchFilter extension accepts, or
 * that has a kept descendant, and caches each answer until the text changes. The double-click and
 * search filter extensions are loaded once per view instance; help context providers are loaded on
 * each request for an IContextProvider. Double-click listeners get the first selected element
 * before the usual handling runs.
 */
package io.toro.coder.ui.navigator;

import io.toro.coder.help.provider.AbstractStructuredSelectionContextProvider;
import io.toro.coder.help.provider.StructuredSelectionContextProvider;
import io.toro.coder.ui.navigator.filter.TextSearchFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.help.IContextProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;

/**
 * TORO Coder's navigator: a Common Navigator view (its id, and its viewer's, is this class's name) with a search field
 * that filters the tree to the elements whose label contains the text, or that a {@link TextSearchFilter} matches, and
 * their ancestors. Double-clicks are told to the {@link CoderNavigatorDoubleClickListener}s before the usual handling;
 * F1 gives the help context that the first {@link StructuredSelectionContextProvider} answers for the selection.
 */
public class CoderNavigator extends CommonNavigator
{
	/**
	 * The extension point of the {@link CoderNavigatorDoubleClickListener}s
	 */
	public static final String DOUBLE_CLICK_LISTENERS_POINT = "io.toro.coder.ui.navigatorDoubleClickListeners"; //$NON-NLS-1$

	/**
	 * The extension point of the {@link TextSearchFilter}s
	 */
	public static final String TEXT_SEARCH_FILTERS_POINT = "io.toro.coder.ui.navigatorTextSearchFilters"; //$NON-NLS-1$

	/**
	 * The extension point of the {@link StructuredSelectionContextProvider}s of the navigator's help
	 */
	public static final String HELP_CONTEXT_PROVIDERS_POINT = "io.toro.coder.help.navigatorContextProviders"; //$NON-NLS-1$

	/**
	 * Milliseconds between the last change of the search field and the search.
	 */
	private static final int SEARCH_DELAY = 300;

	/**
	 * Created as the view object is built, before any control exists.
	 */
	private final List<CoderNavigatorDoubleClickListener> doubleClickListeners = loadExtensions(
		DOUBLE_CLICK_LISTENERS_POINT, CoderNavigatorDoubleClickListener.class);
	private final List<TextSearchFilter> searchFilters = loadExtensions(TEXT_SEARCH_FILTERS_POINT,
		TextSearchFilter.class);
	private final SearchFilter searchFilter = new SearchFilter();
	private Text searchText;

	@Override
	public void createPartControl(Composite parent)
	{
		Composite container = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().spacing(0, 2).applyTo(container);
		searchText = new Text(container, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		searchText.setMessage("Search"); //$NON-NLS-1$
		GridDataFactory.fillDefaults().grab(true, false).applyTo(searchText);
		// One Runnable instance is passed to every timerExec call, so each keystroke schedules the
		// same search object rather than a new one.
		Runnable search = this::search;
		searchText.addModifyListener(e -> searchText.getDisplay().timerExec(SEARCH_DELAY, search));
		Composite viewerArea = new Composite(container, SWT.NONE);
		viewerArea.setLayout(new FillLayout());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(viewerArea);
		// super builds the CommonViewer inside viewerArea, so the filter can only be added after
		// this call.
		super.createPartControl(viewerArea);
		getCommonViewer().addFilter(searchFilter);
	}

	@Override
	protected void handleDoubleClick(DoubleClickEvent event)
	{
		// A selection that is not a tree selection, or is empty, skips the listeners but still
		// reaches the usual handling.
		if (event.getSelection() instanceof ITreeSelection selection && !selection.isEmpty())
		{
			Object target = selection.getFirstElement();
			doubleClickListeners.forEach(listener -> listener.doubleClick(this, selection, target));
		}
		super.handleDoubleClick(event);
	}

	private void search()
	{
		if (searchText.isDisposed())
		{
			return;
		}
		CommonViewer viewer = getCommonViewer();
		// Labels are lowered before comparing, so typing " Order " keeps a label such as
		// "PurchaseOrder".
		searchFilter.setText(searchText.getText().trim().toLowerCase());
		// The navigator's filter service replaces the viewer's filters when it updates them
		if (!Arrays.asList(viewer.getFilters()).contains(searchFilter))
		{
			viewer.addFilter(searchFilter);
		}
		// Redraw is off around the refresh and the expansion so the tree paints once; finally
		// turns it back on even if either throws.
		viewer.getControl().setRedraw(false);
		try
		{
			viewer.refresh();
			// With empty text the tree keeps whatever expansion the refresh leaves.
			if (!searchFilter.text.isEmpty())
			{
				viewer.expandToLevel(AbstractTreeViewer.ALL_LEVELS);
			}
		}
		finally
		{
			viewer.getControl().setRedraw(true);
		}
	}

	@Override
	public <T> T getAdapter(Class<T> adapter)
	{
		if (adapter == IContextProvider.class)
		{
			// Loaded again on each request, so providers are not kept between F1 presses.
			List<StructuredSelectionContextProvider> providers = loadExtensions(HELP_CONTEXT_PROVIDERS_POINT,
				StructuredSelectionContextProvider.class);
			return adapter.cast(new AbstractStructuredSelectionContextProvider(getCommonViewer())
			{
				@Override
				public String getContextId(Object selectedObject, IStructuredSelection selection)
				{
					// Providers are asked in extension registry order; the first non-null id wins,
					// and null is returned when none answers.
					return providers.stream().map(provider -> provider.getContextId(selectedObject, selection))
						.filter(contextId -> contextId != null).findFirst().orElse(null);
				}

				@Override
				public String getSearchExpression(Object selectedObject, IStructuredSelection selection)
				{
					return null;
				}
			});
		}
		return super.getAdapter(adapter);
	}

	/**
	 * An extension whose class cannot be created is logged and skipped; one of another type is
	 * dropped without logging.
	 */
	private static <T> List<T> loadExtensions(String pointId, Class<T> type)
	{
		List<T> extensions = new ArrayList<>();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(pointId))
		{
			try
			{
				Object extension = element.createExecutableExtension("class"); //$NON-NLS-1$
				if (type.isInstance(extension))
				{
					extensions.add(type.cast(extension));
				}
			}
			catch (CoreException e)
			{
				ILog.of(CoderNavigator.class).log(e.getStatus());
			}
		}
		return extensions;
	}

	// Shows the elements matching the text and their ancestors
	private class SearchFilter extends ViewerFilter
	{
		private String text = ""; //$NON-NLS-1$
		/**
		 * Maps each element to whether it or a descendant matches; keys use the elements' equals
		 * and hashCode.
		 */
		private final Map<Object, Boolean> visible = new HashMap<>();

		void setText(String text)
		{
			this.text = text;
			visible.clear();
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element)
		{
			// Empty text keeps every element without touching the cache.
			return text.isEmpty() || isVisible((StructuredViewer) viewer, parentElement, element);
		}

		private boolean isVisible(StructuredViewer viewer, Object parentElement, Object element)
		{
			Boolean cached = visible.get(element);
			if (cached != null)
			{
				return cached;
			}
			boolean result = matches(viewer, parentElement, element);
			// Only an element that does not match itself has its children searched, depth first,
			// stopping at the first visible child; e.g. with "order", a folder "src" holding
			// "order.gloop" is kept because of its child.
			if (!result && viewer.getContentProvider() instanceof ITreeContentProvider contentProvider
				&& contentProvider.hasChildren(element))
			{
				for (Object child : contentProvider.getChildren(element))
				{
					if (isVisible(viewer, element, child))
					{
						result = true;
						break;
					}
				}
			}
			// Results for the children visited on the way are cached too, so the viewer's own
			// calls for them later are answered without searching again.
			visible.put(element, result);
			return result;
		}

		private boolean matches(StructuredViewer viewer, Object parentElement, Object element)
		{
			if (viewer.getLabelProvider() instanceof ILabelProvider labelProvider)
			{
				String label = labelProvider.getText(element);
				if (label != null && label.toLowerCase().contains(text))
				{
					return true;
				}
			}
			CommonViewer commonViewer = getCommonViewer();
			// Each TextSearchFilter gets the lower-case text and the parent, and one accepting the
			// element is enough.
			return searchFilters.stream().anyMatch(filter -> filter.filter(commonViewer, text, parentElement, element));
		}
	}
}
