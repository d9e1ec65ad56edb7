package io.toro.coder.httpclient.ui.view;

import io.toro.coder.httpclient.request.HttpRequest;

import java.util.function.Supplier;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens in the HTTP client view a request that a subclass makes of the event, e.g. of the selected resource.
 */
public abstract class AbstractInvokeInHttpClientHandler extends AbstractHandler
{
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		// The request is only made if the subclass asks for it. The one-slot array lets the lambda
		// store it.
		HttpRequest[] request = new HttpRequest[1];
		Supplier<HttpRequest> requestSupplier = () -> {
			if (request[0] == null)
			{
				request[0] = new HttpRequest();
			}
			return request[0];
		};
		// The view opens only if the subclass reports success and also took the request from the
		// supplier.
		if (!generateRequest(event, requestSupplier) || request[0] == null)
		{
			return null;
		}
		// This throws ExecutionException when there is no active workbench window.
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		try
		{
			// showView opens the view or brings it forward. The cast holds because ID is that of
			// HttpClientView.
			HttpClientView view = (HttpClientView) window.getActivePage().showView(HttpClientView.ID);
			view.openRequest(request[0]);
		}
		catch (PartInitException e)
		{
			throw new ExecutionException("Cannot open the HTTP client view", e);
		}
		return null;
	}

	/**
	 * Fills a request of the event
	 *
	 * @param requestSupplier gives the new request to fill
	 * @return whether the request was filled and is to be opened
	 */
	protected abstract boolean generateRequest(ExecutionEvent event, Supplier<HttpRequest> requestSupplier);
}
