package io.toro.coder.gloop.ui.wizard.httpclient;

import io.toro.coder.gloop.ui.wizard.NewGloopServiceWizard;
import io.toro.coder.gloop.ui.wizard.NewGloopServiceWizardSourcePage;
import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.ui.navigator.CoderNavigator;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * The New Gloop Service wizard for an HTTP request, the first element of the selection it is opened with: it
 * creates, at the location and of the name chosen, a service that sends the request (see
 * {@link HttpRequestGloopServiceGenerator}).
 */
public class NewGloopHttpClientServiceWizard extends NewGloopServiceWizard
{
	private HttpRequest request;

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
		// request is null when the first selected element is not an HttpRequest, and canFinish
		// then stays false.
		request = selection.getFirstElement() instanceof HttpRequest httpRequest ? httpRequest : null;
		// the location is taken from the resource selected in the navigator of the page: the Project Explorer or, in the
		// Gloop perspective, the Coder Navigator
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		IStructuredSelection resourceSelection = StructuredSelection.EMPTY;
		for (String navigator : new String[] { IPageLayout.ID_PROJECT_EXPLORER, CoderNavigator.class.getName() })
		{
			// The first navigator that is open and has a structured selection wins. Once
			// resourceSelection is non-empty, later navigators are skipped.
			if (resourceSelection.isEmpty() && window != null && window.getActivePage().findViewReference(navigator) != null
				&& window.getSelectionService().getSelection(navigator) instanceof IStructuredSelection explorerSelection)
			{
				resourceSelection = explorerSelection;
			}
		}
		// The superclass gets the navigator's selection for the location, not the selection the
		// wizard was opened with, which holds the request.
		super.init(workbench, resourceSelection);
		setWindowTitle("New Gloop Service from HTTP Request");
	}

	@Override
	public boolean canFinish()
	{
		return request != null && super.canFinish();
	}

	@Override
	public boolean performFinish()
	{
		// The first page is taken to be the source page.
		NewGloopServiceWizardSourcePage sourcePage = (NewGloopServiceWizardSourcePage) getPages()[0];
		String name = sourcePage.getGloopServiceName();
		String content = HttpRequestGloopServiceGenerator.generate(name, request).marshall();
		return createFile(content, name, "gloop", sourcePage.getLocation(), isOpen()); //$NON-NLS-1$
	}
}
