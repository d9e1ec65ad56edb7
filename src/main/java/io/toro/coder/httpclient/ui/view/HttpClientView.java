/*
 * Builds a view from a tab folder in which each tab carries its HttpRequest as item data and edits
 * that request in place through listeners on the method combo, the URL field and the body field.
 * Tabs come from openRequest. The drop listener also calls openRequest once a RequestDropAdapter
 * service has filled a request; the services are looked up afresh for each drag event and released
 * afterwards. The inner selection provider derives the view's selection from the selected tab. It
 * fires on tab selection, on open and, later, after a tab closes. createPartControl must run
 * before openRequest, since the tab folder only exists from then on.
 */
package io.toro.coder.httpclient.ui.view;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.HttpRequest.HttpMethod;
import io.toro.coder.httpclient.request.body.AbstractHttpBody.BodyType;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.ui.request.dnd.RequestDropAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * The HTTP client view: one tab per opened request, showing its method and URL (editable), its parameters, headers,
 * cookies and form fields, its text body and its authorization. A request is opened by {@link #openRequest} or by
 * dropping on the view what a {@link RequestDropAdapter} turns into a request. The selection of the view is the
 * request of the selected tab.
 */
public class HttpClientView extends ViewPart
{
	public static final String ID = "io.toro.coder.httpclient.ui.view.HttpClientView"; //$NON-NLS-1$

	private CTabFolder tabFolder;
	/**
	 * Created with the view so that it exists before createPartControl registers it with the site.
	 */
	private final RequestSelectionProvider selectionProvider = new RequestSelectionProvider();

	@Override
	public void createPartControl(Composite parent)
	{
		tabFolder = new CTabFolder(parent, SWT.BORDER | SWT.CLOSE);
		// SWT fires this when the user picks another tab. Selecting a tab from code fires no such
		// event, hence the explicit call in openRequest.
		tabFolder.addListener(SWT.Selection, e -> selectionProvider.fireSelectionChanged());
		getSite().setSelectionProvider(selectionProvider);

		// All four operations are accepted here; dragEnter then narrows them to copy.
		DropTarget dropTarget = new DropTarget(tabFolder, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_DEFAULT);
		// A local selection covers drags from within the workbench; file transfer covers files
		// dragged in from the system.
		dropTarget.setTransfer(LocalSelectionTransfer.getTransfer(), FileTransfer.getInstance());
		dropTarget.addDropListener(new RequestDropListener());
	}

	@Override
	public void setFocus()
	{
		tabFolder.setFocus();
	}

	/**
	 * @return the request of the selected tab
	 */
	public Optional<HttpRequest> getSelectedTabRequest()
	{
		// tabFolder is null before createPartControl and disposed after the view closes; in either
		// case, or with no tab, the result is empty.
		if (tabFolder == null || tabFolder.isDisposed() || tabFolder.getSelection() == null)
		{
			return Optional.empty();
		}
		// Item data is set in openRequest, so every tab opened there carries its request.
		return Optional.ofNullable((HttpRequest) tabFolder.getSelection().getData());
	}

	/**
	 * Shows the request in a new tab and selects it
	 */
	public void openRequest(HttpRequest request)
	{
		// The request is shown rather than copied: edits in the tab change the caller's object.
		CTabItem item = new CTabItem(tabFolder, SWT.CLOSE);
		item.setData(request);
		item.setText(getTitle(request));
		item.setControl(createRequestControl(tabFolder, request, item));
		// The tab's content composite is disposed together with the item. The selection event is
		// posted for later so that the folder finishes removing the item before getSelection is
		// read. The inner check covers the view closing before the posted code runs.
		item.addDisposeListener(e -> {
			item.getControl().dispose();
			if (!tabFolder.isDisposed())
			{
				tabFolder.getDisplay().asyncExec(() -> {
					if (!tabFolder.isDisposed())
					{
						selectionProvider.fireSelectionChanged();
					}
				});
			}
		});
		tabFolder.setSelection(item);
		// setSelection above fires no SWT event, so listeners are told here.
		selectionProvider.fireSelectionChanged();
	}

	private static String getTitle(HttpRequest request)
	{
		// A blank name falls back to the URL, and a blank URL to the fixed title. For example, no
		// name and URL /pets/{id} gives "/pets/{id}"; both blank gives "New Request".
		String title = request.getName() != null && !request.getName().isBlank() ? request.getName() : request.getUrl();
		return title == null || title.isBlank() ? "New Request" : title; //$NON-NLS-1$
	}

	private Composite createRequestControl(Composite parent, HttpRequest request, CTabItem item)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(composite);

		Combo methodCombo = new Combo(composite, SWT.READ_ONLY);
		// Items follow the enum order, so each name maps back to its constant with valueOf in the
		// listener below.
		methodCombo.setItems(Arrays.stream(HttpMethod.values()).map(Enum::name).toArray(String[]::new));
		methodCombo.setText(request.getHttpMethod().name());
		// The combo is read-only, so its text is always one of the enum names and valueOf finds a
		// constant.
		methodCombo.addListener(SWT.Selection, e -> request.setHttpMethod(HttpMethod.valueOf(methodCombo.getText())));

		Text urlText = new Text(composite, SWT.BORDER);
		urlText.setText(request.getUrl() == null ? "" : request.getUrl()); //$NON-NLS-1$
		// Every keystroke writes the URL into the request and retitles the tab, since getTitle may
		// fall back to the URL.
		urlText.addModifyListener(e -> {
			request.setUrl(urlText.getText());
			item.setText(getTitle(request));
		});
		GridDataFactory.fillDefaults().grab(true, false).applyTo(urlText);

		TableViewer pairsViewer = new TableViewer(composite, SWT.BORDER | SWT.FULL_SELECTION);
		pairsViewer.getTable().setHeaderVisible(true);
		pairsViewer.getTable().setLinesVisible(true);
		addColumn(pairsViewer, "Type", 80, pair -> pair.getPairType().name()); //$NON-NLS-1$
		addColumn(pairsViewer, "Name", 160, NameValuePair::getName); //$NON-NLS-1$
		addColumn(pairsViewer, "Value", 240, pair -> pair.getValueType() == NameValuePair.ValueType.FILE //$NON-NLS-1$
			? "File: " + pair.getValue() : pair.getValue()); //$NON-NLS-1$
		addColumn(pairsViewer, "Description", 240, NameValuePair::getDescription); //$NON-NLS-1$
		pairsViewer.setContentProvider(ArrayContentProvider.getInstance());
		// The input is a new list built once at open time, so it shows the pairs the request held
		// then; the rows are the request's own pair objects.
		pairsViewer.setInput(getPairs(request));
		GridDataFactory.fillDefaults().span(2, 1).grab(true, true).applyTo(pairsViewer.getControl());

		Label bodyLabel = new Label(composite, SWT.NONE);
		bodyLabel.setText("Body: " + request.getBodyType() + ", authorization: " + request.getAuthType()); //$NON-NLS-1$ //$NON-NLS-2$
		GridDataFactory.fillDefaults().span(2, 1).applyTo(bodyLabel);
		// Only raw text and binary bodies get an editing field. Form bodies appear as rows in the
		// table, and NONE gets only the label.
		if (request.getBodyType() == BodyType.RAW_TEXT || request.getBodyType() == BodyType.BINARY)
		{
			boolean raw = request.getBodyType() == BodyType.RAW_TEXT;
			// Raw text gets a multi-line scrolling field; binary gets a one-line field for the
			// file path.
			Text bodyText = new Text(composite, SWT.BORDER | (raw ? SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL : SWT.SINGLE));
			String body = raw ? request.getRawTextBody().getRawText() : request.getBinaryBody().getFilePath();
			bodyText.setText(body == null ? "" : body); //$NON-NLS-1$
			bodyText.addModifyListener(e -> {
				if (raw)
				{
					request.getRawTextBody().setRawText(bodyText.getText());
				}
				else
				{
					request.getBinaryBody().setFilePath(bodyText.getText());
				}
			});
			// Only the raw text field grows vertically with the view.
			GridDataFactory.fillDefaults().span(2, 1).grab(true, raw).applyTo(bodyText);
		}
		return composite;
	}

	private static List<NameValuePair> getPairs(HttpRequest request)
	{
		// Rows run parameters, headers, cookies, then the fields of the chosen form body. The
		// fields of the other form kind are left out.
		List<NameValuePair> pairs = new ArrayList<>(request.getParameters());
		pairs.addAll(request.getHeaders());
		pairs.addAll(request.getCookies());
		if (request.getBodyType() == BodyType.FORM_DATA)
		{
			pairs.addAll(request.getFormDataBody().getData());
		}
		else if (request.getBodyType() == BodyType.FORM_URLENCODED)
		{
			pairs.addAll(request.getFormUrlEncodedBody().getData());
		}
		return pairs;
	}

	/**
	 * The text function turns a pair into the cell's string; a null result shows as an empty cell,
	 * as for a pair without description.
	 */
	private static void addColumn(TableViewer viewer, String title, int width,
		Function<NameValuePair, String> text)
	{
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				String value = text.apply((NameValuePair) element);
				return value == null ? "" : value; //$NON-NLS-1$
			}
		});
	}

	/**
	 * Asks the drop adapters, in order of service ranking, to make a request of the dropped data, and opens the first
	 */
	private class RequestDropListener extends DropTargetAdapter
	{
		@Override
		public void dragEnter(DropTargetEvent event)
		{
			// Default, move and link all become copy, so a move never removes the dragged source.
			if (event.detail == DND.DROP_DEFAULT || event.detail == DND.DROP_MOVE || event.detail == DND.DROP_LINK)
			{
				event.detail = DND.DROP_COPY;
			}
			// Runs the same adapter check on entry as on each move over the view.
			dragOver(event);
		}

		@Override
		public void dragOver(DropTargetEvent event)
		{
			// Only a local selection can be inspected before the drop; for file drags the detail
			// left by dragEnter stands.
			if (LocalSelectionTransfer.getTransfer().isSupportedType(event.currentDataType))
			{
				Object selection = LocalSelectionTransfer.getTransfer().getSelection();
				// A single adapter that accepts the selection is enough to enable the drop.
				boolean supported = withAdapters(adapters -> adapters.stream()
					.anyMatch(adapter -> adapter.support(selection, event.currentDataType)));
				event.detail = supported ? DND.DROP_COPY : DND.DROP_NONE;
			}
		}

		@Override
		public void drop(DropTargetEvent event)
		{
			Object data = event.data;
			TransferData transferType = event.currentDataType;
			// Adapters are tried highest ranking first. The first that supports the data and
			// returns a filled request wins, and later adapters are not asked.
			HttpRequest request = withAdapters(adapters -> {
				for (RequestDropAdapter adapter : adapters)
				{
					if (adapter.support(data, transferType))
					{
						// The request is created only when the adapter calls the supplier, so an
						// adapter that declines leaves nothing behind.
						HttpRequest[] created = new HttpRequest[1];
						Supplier<HttpRequest> requestSupplier = () -> {
							if (created[0] == null)
							{
								created[0] = new HttpRequest();
							}
							return created[0];
						};
						// Both conditions are needed: an adapter that answers true without ever
						// calling the supplier counts as no request.
						if (adapter.adapt(data, requestSupplier) && created[0] != null)
						{
							return created[0];
						}
					}
				}
				return null;
			});
			if (request != null)
			{
				openRequest(request);
			}
			else
			{
				// DROP_NONE reports to the drag source that nothing was taken.
				event.detail = DND.DROP_NONE;
			}
		}
	}

	/**
	 * Gets every RequestDropAdapter service, applies the function to them and releases them
	 * afterwards. The adapters should therefore only be used inside the function.
	 */
	private static <T> T withAdapters(Function<List<RequestDropAdapter>, T> function)
	{
		BundleContext context = FrameworkUtil.getBundle(HttpClientView.class).getBundleContext();
		List<ServiceReference<RequestDropAdapter>> references = new ArrayList<>();
		try
		{
			Collection<ServiceReference<RequestDropAdapter>> found = context.getServiceReferences(RequestDropAdapter.class, null);
			references.addAll(found);
		}
		catch (InvalidSyntaxException e)
		{
			// A null filter gives no syntax to reject, so this only wraps the checked exception.
			throw new IllegalStateException(e);
		}
		// highest ranking first
		references.sort(Collections.reverseOrder());
		List<RequestDropAdapter> adapters = new ArrayList<>();
		try
		{
			for (ServiceReference<RequestDropAdapter> reference : references)
			{
				// getService returns null for a service unregistered since the lookup; such
				// references are skipped.
				RequestDropAdapter adapter = context.getService(reference);
				if (adapter != null)
				{
					adapters.add(adapter);
				}
			}
			return function.apply(adapters);
		}
		finally
		{
			// Runs in finally, so the references are released even if the function throws.
			references.forEach(context::ungetService);
		}
	}

	/**
	 * Gives the request of the selected tab
	 */
	private class RequestSelectionProvider implements ISelectionProvider
	{
		/**
		 * ListenerList ignores a second add of the same listener and iterates over a snapshot, so
		 * listeners may change while an event is fired.
		 */
		private final ListenerList<ISelectionChangedListener> listeners = new ListenerList<>();

		@Override
		public void addSelectionChangedListener(ISelectionChangedListener listener)
		{
			listeners.add(listener);
		}

		@Override
		public void removeSelectionChangedListener(ISelectionChangedListener listener)
		{
			listeners.remove(listener);
		}

		@Override
		public ISelection getSelection()
		{
			// No selected tab gives the empty selection, never null.
			return getSelectedTabRequest().<ISelection>map(StructuredSelection::new).orElse(StructuredSelection.EMPTY);
		}

		@Override
		public void setSelection(ISelection selection)
		{
			// Tabs are matched by identity with the first selected element, so an equal but
			// distinct request selects no tab.
			if (selection instanceof StructuredSelection structured && !tabFolder.isDisposed())
			{
				Arrays.stream(tabFolder.getItems())
					.filter(item -> item.getData() == structured.getFirstElement())
					.findFirst()
					.ifPresent(tabFolder::setSelection);
			}
		}

		private void fireSelectionChanged()
		{
			// The selection is read once and the same event goes to each listener.
			SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
			listeners.forEach(listener -> listener.selectionChanged(event));
		}
	}
}
