/*
 * Checks how Gloop services connect to the HTTP client. The invoke command opens a POST request
 * for a service in the HTTP client view, and the request drop adapter accepts Gloop files but not
 * other files. Exporting a request creates a service whose input is the query parameter, and the
 * service picker creates a service whose input is the event properties. Helpers fetch the single
 * OSGi service of a type, turn a service's input into a name:type list and walk widget trees.
 * After each test all editors are closed and the view is hidden.
 */
package io.toro.coder.gloop.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.HttpRequest.HttpMethod;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.request.pair.NameValuePair.PairType;
import io.toro.coder.httpclient.ui.request.dnd.RequestDropAdapter;
import io.toro.coder.httpclient.ui.view.HttpClientView;
import io.toro.coder.integrate.ui.invocation.servicepicker.wizard.IntegrateServiceCreationContext;
import io.toro.coder.integrate.ui.invocation.servicepicker.wizard.IntegrateServiceCreator;
import io.toro.coder.integrate.ui.invocation.servicepicker.wizard.IntegrateServiceMetadata;
import io.toro.coder.integrate.ui.invocation.servicepicker.wizard.property.InvocationEventProperty;
import io.toro.gloop.service.AbstractGloopService;
import io.toro.integrate.core.invocation.ServiceGroup;

public class HttpClientTest {

	private static final String GREETER = "{\"type\":\"gloop\",\"name\":\"Greeter\",\"input\":{\"name\":\"input\",\"properties\":["
			+ "{\"name\":\"firstName\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"integer\"}]},"
			+ "\"output\":{\"name\":\"output\",\"properties\":[]},\"steps\":[]}";

	@AfterEach
	public void close() {
		Workbench.page().closeAllEditors(false);
		// findView gives null when the view isn't open, so the view is hidden only when it is
		// found.
		HttpClientView view = (HttpClientView) Workbench.page().findView(HttpClientView.ID);
		if (view != null) {
			Workbench.page().hideView(view);
		}
	}

	private static <T> T service(Class<T> type) throws Exception {
		BundleContext context = FrameworkUtil.getBundle(HttpClientTest.class).getBundleContext();
		// Exactly one registration is required, so the test never picks one of several at random;
		// the type name is the failure message.
		List<ServiceReference<T>> references = new ArrayList<>(context.getServiceReferences(type, null));
		assertEquals(1, references.size(), type.getName());
		return context.getService(references.get(0));
	}

	/** The input properties of a service file's content, as name:type. */
	private static String input(String content) throws Exception {
		// For GREETER this gives "firstName:string,age:integer".
		return AbstractGloopService.unmarshall(content).getInput().getGloopProperties().stream()
			.map(p -> p.getName() + ":" + p.getType()).collect(Collectors.joining(","));
	}

	private static String names(List<NameValuePair> pairs) {
		return pairs.stream().map(NameValuePair::getName).collect(Collectors.joining(","));
	}

	@Test
	public void invokeServiceOpensItsRequestInHttpClientView() throws Exception {
		IFile file = Workbench.file("http/Greeter.gloop", GREETER);
		Workbench.open(file);
		// The invoke command acts on the selection, so the file is revealed and selected in the
		// Project Explorer first.
		ISetSelectionTarget explorer = (ISetSelectionTarget) Workbench.page().showView(IPageLayout.ID_PROJECT_EXPLORER);
		explorer.selectReveal(new StructuredSelection(file));
		Workbench.settle();

		Workbench.run("io.toro.coder.gloop.ui.commands.InvokeGloopServiceInHttpClient", Map.of());

		HttpClientView view = (HttpClientView) Workbench.page().findView(HttpClientView.ID);
		HttpRequest request = view.getSelectedTabRequest().orElseThrow();
		assertEquals(HttpMethod.POST, request.getHttpMethod());
		// The folder http and the service name Greeter make up the "http.Greeter" end of the
		// invoke URL.
		assertTrue(request.getUrl().endsWith("/invoke/examples/gloop/http.Greeter"), request.getUrl());
		// The form body lists both service inputs in order, followed by two format fields.
		assertEquals("firstName,age,requestDataFormat,dataFormat", names(request.getFormDataBody().getData()));
	}

	@Test
	public void dropAdapterSupportsGloopFilesOnly() throws Exception {
		RequestDropAdapter adapter = service(RequestDropAdapter.class);
		// The first type LocalSelectionTransfer supports stands in for a drag from inside the
		// workbench.
		TransferData local = LocalSelectionTransfer.getTransfer().getSupportedTypes()[0];
		StructuredSelection gloop = new StructuredSelection(Workbench.file("http/Greeter.gloop", GREETER));

		assertTrue(adapter.support(gloop, local));
		assertFalse(adapter.support(new StructuredSelection(Workbench.file("http/notes.txt", "x")), local));

		HttpRequest[] request = new HttpRequest[1];
		// adapt fills the request the supplier creates; the array keeps it so its URL can be
		// checked.
		assertTrue(adapter.adapt(gloop, () -> request[0] = new HttpRequest()));
		assertTrue(request[0].getUrl().endsWith("/invoke/examples/gloop/http.Greeter"), request[0].getUrl());
	}

	@Test
	public void exportRequestCreatesServiceWithQueryParameterAsInput() throws Exception {
		// The text file is written only to get the http folder.
		IFolder folder = (IFolder) Workbench.file("http/notes.txt", "x").getParent();
		HttpRequest request = new HttpRequest();
		request.setHttpMethod(HttpMethod.GET);
		request.setUrl("http://127.0.0.1:9/pets?status=sold");
		request.getParameters().add(new NameValuePair("status", "sold", PairType.QUERY));
		HttpClientView view = (HttpClientView) Workbench.page().showView(HttpClientView.ID);
		view.openRequest(request);
		Workbench.page().activate(view);
		Workbench.settle();

		// the wizard is modal: fill it in once it shows
		Display display = Display.getCurrent();
		// The export wizard is modal, so a timer fills it in: it checks every 200 ms for at least
		// two visible text fields, enters the folder and the service name, then presses the button
		// labelled Finish with its mnemonic ampersand removed.
		display.timerExec(500, new Runnable() {
			@Override
			public void run() {
				Shell shell = display.getActiveShell();
				List<Text> texts = shell == null ? List.of() : find(shell, Text.class);
				if (texts.size() < 2) {
					display.timerExec(200, this);
					return;
				}
				texts.get(0).setText(folder.getFullPath().toString());
				texts.get(1).setText("SoldPets");
				find(shell, Button.class).stream().filter(b -> b.getText().replace("&", "").equals("Finish"))
					.findFirst().orElseThrow().notifyListeners(SWT.Selection, new Event());
			}
		});
		Workbench.run("io.toro.coder.gloop.ui.commands.ExportHttpRequestToGloopService", Map.of());

		IFile file = folder.getFile("SoldPets.gloop");
		assertTrue(file.exists());
		// The status query parameter becomes the service's only input, typed string.
		assertEquals("status:string", input(Workbench.read(file)));
	}

	@Test
	public void servicePickerCreatesServiceWithEventPropertiesAsInput() throws Exception {
		IntegrateServiceCreator creator = service(IntegrateServiceCreator.class);
		InvocationEventProperty subject = new InvocationEventProperty("subject", "java.lang.String");
		InvocationEventProperty size = new InvocationEventProperty("size", "java.lang.Integer");

		// The LinkedHashSet keeps subject before size, and the Java types map to string and
		// integer, giving "subject:string,size:integer".
		IntegrateServiceMetadata metadata = creator.create(
			new IntegrateServiceCreationContext("OnMail", "mail.OnMail", new LinkedHashSet<>(List.of(subject, size))));
		// the service picker writes the content to the new service's file
		IFile file = Workbench.file("mail/OnMail.gloop", metadata.getContent());

		assertEquals(ServiceGroup.Type.GLOOP, metadata.getService().getType());
		assertEquals("mail.OnMail", metadata.getService().getName());
		assertEquals("subject:string,size:integer", input(Workbench.read(file)));
	}

	private static <T extends Control> List<T> find(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Only visible controls are collected, so text fields of wizard pages that are not shown
		// don't shift the indexes used above.
		if (type.isInstance(control) && control.isVisible()) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}
}
