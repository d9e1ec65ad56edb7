package io.toro.coder.gloop.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.ui.serviceviewer.EditGroovyScriptDialog;
import io.toro.coder.gloop.ui.serviceviewer.validation.gloovy.GloovyScriptValidationStatus;
import io.toro.coder.gloop.ui.serviceviewer.validation.gloovy.GloovyScriptValidator;
import io.toro.coder.gloop.ui.wizard.NewGloopModelWizard;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.stubs.integrate.IntegrateServerStandIn;
import io.toro.gloop.object.property.GloopModel;

/** The Integrate server's Coder API, asked through the loopback stand-in serving project "integrate". */
public class IntegrateServerTest {

	private static HttpServer server;

	@BeforeAll
	static void startServer() throws Exception {
		IProject project = Workbench.file("api/Person.model", "{\"name\":\"Person\",\"properties\":[]}").getProject();
		server = IntegrateServerStandIn.start(0, project.getLocation().toFile().toPath());
		System.setProperty(IntegrateInstanceStore.URL_SETTING, "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@AfterAll
	static void stopServer() {
		System.clearProperty(IntegrateInstanceStore.URL_SETTING);
		server.stop(0);
	}

	/**
	 * Settles the UI until the condition holds or 20 seconds pass, and returns quietly on timeout,
	 * so callers must assert afterwards.
	 */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20_000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Workbench.settle();
		}
	}

	@Test
	public void gloovyValidatorReportsTheLineOfASyntaxError() throws Exception {
		IFile service = Workbench.file("api/Hello.gloop", "{\"type\":\"gloop\",\"name\":\"Hello\",\"steps\":[]}");
		CoderGloopResolver resolver = CoderGloopResolver.from(service);
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		// The validator is made through a dialog that is never opened; null would mean no
		// Integrate instance is configured.
		GloovyScriptValidator validator = new EditGroovyScriptDialog(shell, resolver).makeGloovyScriptValidator(resolver);
		assertNotNull(validator, "no validator for a service of an Integrate instance");
		// The listener adds one list of statuses per validation run to a concurrent list while the
		// test polls its size.
		List<List<GloovyScriptValidationStatus>> results = new CopyOnWriteArrayList<>();
		validator.addValidationListener(results::add);
		Document document = new Document("def a = 1\ndef b = a +* 2\nreturn b");
		validator.setDocument(document);

		validator.validate();
		waitFor(() -> !results.isEmpty());
		assertEquals(1, results.size());
		assertEquals(1, results.get(0).size(), "statuses: " + results.get(0));
		GloovyScriptValidationStatus error = results.get(0).get(0);
		assertEquals(2, error.getLineNumber());
		assertTrue(error.getMessage().contains("Unexpected input"), error.getMessage());

		// After the script is fixed, the latest result must be an empty status list.
		document.set("def a = 1\nreturn a + 2");
		validator.validate();
		waitFor(() -> results.size() > 1);
		assertEquals(List.of(), results.get(results.size() - 1));
	}

	@Test
	public void newModelWizardMakesTheModelsOfAJsonSchema() throws Exception {
		IFile anchor = Workbench.file("shop/Anchor.model", "{\"name\":\"Anchor\",\"properties\":[]}");
		String message = finishModelWizard(anchor, "Customer", "{\"type\":\"object\",\"properties\":{"
				+ "\"name\":{\"type\":\"string\"},"
				+ "\"address\":{\"type\":\"object\",\"properties\":{\"city\":{\"type\":\"string\"}}}}}");

		assertTrue(message.startsWith("Success"), message);
		// a second generation into the same location: the wizard brings its models into the workspace too
		message = finishModelWizard(anchor, "Order", "{\"type\":\"object\",\"properties\":{\"id\":{\"type\":\"string\"}}}");
		assertTrue(message.startsWith("Success"), message);
		// Generated models go into a model folder next to the anchor file.
		assertTrue(anchor.getParent().getFile(new org.eclipse.core.runtime.Path("model/Order.model")).exists());
		IFile model = anchor.getParent().getFile(new org.eclipse.core.runtime.Path("model/Customer.model"));
		assertTrue(model.exists(), "no " + model.getFullPath());
		GloopModel customer = GloopModel.unmarshall(Workbench.read(model));
		// Joins the property names in order, or gives an empty string when the model has none.
		assertEquals("name,address", customer.children().stream().map(p -> p.getName())
				.reduce((a, b) -> a + "," + b).orElse(""));
	}

	@Test
	public void newModelWizardReportsASchemaTheServerRejects() throws Exception {
		IFile anchor = Workbench.file("shop/Anchor.model", "{\"name\":\"Anchor\",\"properties\":[]}");
		String message = finishModelWizard(anchor, "Broken", "[1, 2]");

		assertTrue(message.startsWith("Error") && message.contains("Invalid JSON schema"), message);
		// The workspace is refreshed from disk first, so a file written behind its back would show
		// up in the check.
		anchor.getParent().refreshLocal(IResource.DEPTH_INFINITE, null);
		assertTrue(!anchor.getParent().getFile(new org.eclipse.core.runtime.Path("model/Broken.model")).exists());
	}

	/**
	 * Runs the New Gloop Model wizard with a JSON schema file as source, in the folder of anchor, and presses Finish
	 *
	 * @return the title and text of the message dialog the wizard answers with
	 */
	private static String finishModelWizard(IFile anchor, String name, String schemaJson) throws Exception {
		// The schema is written to a temporary file whose path is typed into the wizard and
		// deleted at the end.
		Path schema = Files.createTempFile("schema", ".json");
		Files.writeString(schema, schemaJson);
		NewGloopModelWizard wizard = new NewGloopModelWizard();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(anchor.getParent()));
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		// Opening without blocking keeps control here, so the test can drive the page's widgets.
		dialog.setBlockOnOpen(false);
		dialog.open();
		Composite area = (Composite) dialog.getCurrentPage().getControl();
		List<Text> texts = all(area, Text.class);
		// The init selection fills the first text field with the anchor's folder; the second takes
		// the model name and the third the schema path.
		assertEquals(anchor.getParent().getFullPath().toString(), texts.get(0).getText());
		texts.get(1).setText(name);
		Table sources = all(area, Table.class).get(0);
		// Setting the selection alone fires no event, so Selection is sent with the item to make
		// the wizard switch its source to JSON Schema.
		for (TableItem item : sources.getItems()) {
			if (item.getText().equals("JSON Schema")) {
				sources.setSelection(item);
				Event event = new Event();
				event.item = item;
				sources.notifyListeners(SWT.Selection, event);
			}
		}
		texts.get(2).setText(schema.toString());
		Workbench.settle();

		String[] message = { null };
		Display display = Display.getCurrent();
		// Every 100 ms, looks for a shell other than the wizard titled Success or Error, records
		// its title and label texts, and closes it; rescheduling stops once a message is recorded.
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				Shell active = display.getActiveShell();
				if (active != null && active != dialog.getShell() && active.getText().matches("Success|Error")) {
					message[0] = active.getText() + ": " + all(active, org.eclipse.swt.widgets.Label.class).stream()
							.map(l -> l.getText()).reduce("", String::concat);
					active.close();
				} else if (message[0] == null) {
					display.timerExec(100, this);
				}
			}
		});
		press(dialog.getShell(), IDialogConstants.FINISH_ID);
		waitFor(() -> message[0] != null);
		// The wizard may have closed itself after finishing, so it is closed here only while its
		// shell still exists.
		if (dialog.getShell() != null && !dialog.getShell().isDisposed()) {
			dialog.close();
		}
		Files.delete(schema);
		// With no message this returns "null", which makes the callers' startsWith assertions fail
		// and show it.
		return String.valueOf(message[0]);
	}

	static void press(Shell shell, int buttonId) {
		// JFace dialogs store each button's id as its data, so the button is found by that value;
		// finding none throws.
		Button button = find(shell, Button.class, b -> Integer.valueOf(buttonId).equals(b.getData()));
		button.notifyListeners(SWT.Selection, new Event());
	}

	static <T extends Control> T find(Control root, Class<T> type, java.util.function.Predicate<T> test) {
		return all(root, type).stream().filter(test).findFirst().orElseThrow();
	}

	/**
	 * Depth-first from the root, the root included; unlike HttpClientTest's find, hidden controls
	 * are kept.
	 */
	static <T extends Control> List<T> all(Control root, Class<T> type) {
		List<T> found = new java.util.ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				found.addAll(all(child, type));
			}
		}
		return found;
	}
}
