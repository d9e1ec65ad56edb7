/*
 * Lets a .gloop file dragged from inside the workbench be dropped onto an HTTP client request.
 * support accepts only local transfers whose first selected element is a file with the extension
 * "gloop". adapt then fills the supplied request from that file, using the injected instance
 * store.
 */
package io.toro.coder.gloop.ui.httpclient;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.ui.request.dnd.RequestDropAdapter;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.ui.dnd.CoderDNDUtil;

import java.util.function.Supplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.TransferData;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component
public class GloopServiceRequestDropAdapter implements RequestDropAdapter {
	
	@Reference
	private IntegrateInstanceStore instanceStore;

	@Override
	public boolean support(Object data, TransferData transferType) {
		if (CoderDNDUtil.isLocalTransfer(transferType) && data instanceof IStructuredSelection) {
			Object element = ((IStructuredSelection) data).getFirstElement();
			if (element instanceof IFile) {
				IFile file = (IFile) element;
				// The comparison is case-sensitive, and a file without an extension returns null,
				// which yields false.
				return "gloop".equals(file.getFileExtension());
			}
		}
		return false;
	}

	@Override
	public boolean adapt(Object data, Supplier<HttpRequest> requestSupplier) {
		// The casts are unchecked, so adapt relies on support having already returned true for
		// this same data.
		IFile gloopFile = (IFile) ((IStructuredSelection) data).getFirstElement();
		return InvokeGloopServiceInHttpClientHandler.generateHttpRequest(gloopFile,
				requestSupplier.get(), instanceStore);
	}

}
