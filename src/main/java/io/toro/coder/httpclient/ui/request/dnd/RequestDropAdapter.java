package io.toro.coder.httpclient.ui.request.dnd;

import io.toro.coder.httpclient.request.HttpRequest;

import java.util.function.Supplier;

import org.eclipse.swt.dnd.TransferData;

/**
 * Turns what is dropped on the HTTP client view into a request, which the view then opens. An OSGi service; the view
 * asks the adapters in order of service ranking.
 */
public interface RequestDropAdapter
{
	/**
	 * @param data the dropped data; while dragging, the dragged selection for a local selection transfer, else null
	 * @return whether the adapter makes a request of the data
	 */
	boolean support(Object data, TransferData transferType);

	/**
	 * Fills a request from the dropped data
	 *
	 * @param requestSupplier gives the new request to fill
	 * @return whether the request was filled and is to be opened
	 */
	boolean adapt(Object data, Supplier<HttpRequest> requestSupplier);
}
