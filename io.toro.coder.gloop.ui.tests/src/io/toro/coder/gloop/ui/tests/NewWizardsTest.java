/*
 * Drives the new-service and new-model wizards in a WizardDialog that does not block. It sets
 * fields, sends selection and menu events straight to the widgets, then checks the files written.
 * Another test runs the code generator wizard from a command against a local HTTP server and
 * checks the generated Groovy file. The dialog field is shared by open, press, fields and the
 * cleanup after each test.
 */
package io.toro.coder.gloop.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.ResourceUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import io.toro.coder.gloop.ui.editor.GloopServiceEditor;
import io.toro.coder.gloop.ui.wizard.NewGloopModelWizard;
import io.toro.coder.gloop.ui.wizard.NewGloopServiceWizard;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.stubs.integrate.IntegrateServerStandIn;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.service.AbstractGloopService;

public class NewWizardsTest {

	private WizardDialog dialog;

	@AfterEach
	public void close() {
		// dialog is null in tests that never open one, and its shell is null once it has closed.
		if (dialog != null && dialog.getShell() != null) {
			dialog.close();
		}
		Workbench.page().closeAllEditors(false);
	}

	/** Opens the wizard as File > New does with the package folder "wizards" selected. */
	private IFolder open(INewWizard wizard) throws Exception {
		// Creates a file in "wizards" only to get that folder, which becomes the selection the
		// wizard starts from.
		IFolder folder = (IFolder) Workbench.file("wizards/notes.txt", "").getParent();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(folder));
		dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		// Without blocking, open() returns at once and the test can go on to drive the dialog.
		dialog.setBlockOnOpen(false);
		dialog.open();
		Workbench.settle();
		return folder;
	}

	private static <T extends Control> List<T> find(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Collects the control itself and then every descendant, depth-first, keeping visible
		// controls of the type in the order found.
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

	private void press(String label) {
		Button button = find(dialog.getShell(), Button.class).stream()
			.filter(b -> b.getText().replace("&", "").equals(label)).findFirst().orElseThrow();
		// Fails when the button is disabled, because a selection event sent by hand would
		// otherwise still reach it.
		assertTrue(button.isEnabled(), label + " enabled");
		button.notifyListeners(SWT.Selection, new Event());
		Workbench.settle();
	}

	/** The Location and Name fields of the current page. */
	private List<Text> fields() {
		return find(dialog.getCurrentPage().getControl(), Text.class);
	}

	@Test
	public void newServiceInPackageFolderOpensInServiceEditor() throws Exception {
		IFolder folder = open(new NewGloopServiceWizard());
		// The Location field starts out as the full path of the selected folder.
		assertEquals(folder.getFullPath().toString(), fields().get(0).getText());

		fields().get(1).setText("Greeter");
		press("Finish");

		IFile file = folder.getFile("Greeter.gloop");
		assertTrue(file.exists());
		assertEquals("Greeter", AbstractGloopService.unmarshall(Workbench.read(file)).getName());
		assertInstanceOf(GloopServiceEditor.class, Workbench.page().getActiveEditor());
		assertEquals(file, ResourceUtil.getFile(Workbench.page().getActiveEditor().getEditorInput()));
	}

	@Test
	public void newModelFromJsonSampleHasItsPropertiesAndTypes() throws Exception {
		IFolder folder = open(new NewGloopModelWizard());
		fields().get(1).setText("Person");
		Table sources = find(dialog.getShell(), Table.class).get(0);
		// Finds the row labelled "JSON" by its text, not by a fixed position.
		int json = List.of(sources.getItems()).stream().map(i -> i.getText()).collect(Collectors.toList()).indexOf("JSON");
		sources.setSelection(json);
		// SWT does not fire a selection event for a selection set in code, so one is sent by hand
		// for the wizard to react.
		sources.notifyListeners(SWT.Selection, new Event());
		Workbench.settle();
		press("Next >");

		StyledText sample = find(dialog.getShell(), StyledText.class).get(0);
		sample.setText("{\"firstName\":\"Ann\",\"age\":30,\"member\":true}");
		Workbench.settle();
		Workbench.settle();
		press("Finish");

		IFile file = folder.getFile("Person.model");
		assertTrue(file.exists());
		GloopModel model = GloopModel.unmarshall(Workbench.read(file));
		assertEquals("Person", model.getName());
		// From the sample, "Ann" becomes string, 30 integer and true boolean, in sample order.
		assertEquals("firstName:string,age:integer,member:boolean", model.getGloopProperties().stream()
			.map(p -> p.getName() + ":" + p.getType()).collect(Collectors.joining(",")));
	}

	@Test
	public void propertyOfAJsonSampleConvertedToStringIsSavedAsString() throws Exception {
		IFolder folder = open(new NewGloopModelWizard());
		fields().get(1).setText("Order");
		Table sources = find(dialog.getShell(), Table.class).get(0);
		sources.setSelection(List.of(sources.getItems()).stream().map(i -> i.getText()).collect(Collectors.toList()).indexOf("JSON"));
		sources.notifyListeners(SWT.Selection, new Event());
		Workbench.settle();
		press("Next >");
		find(dialog.getShell(), StyledText.class).get(0).setText("{\"ship\":{\"address\":{\"id\":8}},\"id\":7}");
		Workbench.settle();
		Workbench.settle();

		Tree tree = find(dialog.getShell(), Tree.class).get(0);
		// Item 1 is the second top-level property of the sample, "id"; it is converted to String,
		// so the saved types are ship:model and id:string.
		tree.setSelection(tree.getItem(1));
		tree.notifyListeners(SWT.Selection, new Event());
		// Each menu gets a Show event before its items are read, as it would when a user opens it.
		tree.getMenu().notifyListeners(SWT.Show, new Event());
		Menu convertTo = item(tree.getMenu(), "Convert To").getMenu();
		convertTo.notifyListeners(SWT.Show, new Event());
		item(convertTo, "String").notifyListeners(SWT.Selection, new Event());
		Workbench.settle();
		press("Finish");

		GloopModel model = GloopModel.unmarshall(Workbench.read(folder.getFile("Order.model")));
		assertEquals("ship:model,id:string", model.getGloopProperties().stream()
			.map(p -> p.getName() + ":" + p.getType()).collect(Collectors.joining(",")));
	}

	private static MenuItem item(Menu menu, String text) {
		return List.of(menu.getItems()).stream().filter(i -> i.getText().equals(text)).findFirst().orElseThrow();
	}

	@Test
	public void blankModelNameIsRefused() throws Exception {
		open(new NewGloopModelWizard());
		fields().get(1).setText("Person");
		// The name is first set and then cleared, so the page sees a change to blank.
		fields().get(1).setText("");

		IWizardPage page = dialog.getCurrentPage();
		assertEquals("Name cannot be blank", page.getErrorMessage());
		assertFalse(page.isPageComplete());
		// Finish must be disabled while the page is incomplete.
		assertFalse(find(dialog.getShell(), Button.class).stream()
			.filter(b -> b.getText().replace("&", "").equals("Finish")).findFirst().orElseThrow().isEnabled());
	}

	@Test
	public void generateInvokeCodeOfOpenServiceWritesGroovyClassInvokingIt() throws Exception {
		IFile service = Workbench.file("codegen/Greet.gloop", "{\"type\":\"gloop\",\"name\":\"Greet\",\"steps\":[]}");
		// Starts a local HTTP server on the service's project folder; the server's bound port is
		// read back for the URL setting below.
		HttpServer server = IntegrateServerStandIn.start(0, service.getProject().getLocation().toFile().toPath());
		System.setProperty(IntegrateInstanceStore.URL_SETTING, "http://127.0.0.1:" + server.getAddress().getPort());
		try {
			Workbench.open(service);
			Display display = Display.getCurrent();
			// A one-element array, because the timer lambda can only capture effectively final
			// locals but must report a failure back.
			String[] failure = { null };
			// Scheduled before the command runs, because the wizard opens inside run and only this
			// callback can drive it.
			display.timerExec(200, () -> {
				Shell shell = List.of(display.getShells()).stream()
					.filter(s -> s.getData() instanceof WizardDialog && s.getText().equals("Invoke Gloop Code Generator"))
					.findFirst().orElse(null);
				if (shell == null) {
					failure[0] = "no wizard";
					return;
				}
				try {
					Table types = IntegrateServerTest.all(shell, Table.class).get(0);
					TableItem groovy = List.of(types.getItems()).stream().filter(i -> i.getText().equals("Groovy"))
						.findFirst().orElseThrow();
					types.setSelection(groovy);
					Event event = new Event();
					// The event carries the chosen item as well as the table selection, for a
					// listener that reads event.item.
					event.item = groovy;
					types.notifyListeners(SWT.Selection, event);
					IntegrateServerTest.press(shell, IDialogConstants.NEXT_ID);
					// Waits until the first StyledText on the next page has content before moving
					// on again.
					IntegrateServerTest.waitFor(() -> !IntegrateServerTest.all(shell, StyledText.class).get(0).getText().isEmpty());
					IntegrateServerTest.press(shell, IDialogConstants.NEXT_ID);
					Workbench.settle();
					// Finds Finish by the FINISH_ID stored in the button's data, not by its label.
					Button finish = IntegrateServerTest.find(shell, Button.class, b -> Integer.valueOf(IDialogConstants.FINISH_ID).equals(b.getData()));
					if (!finish.isEnabled()) {
						failure[0] = "Finish disabled";
					}
					finish.notifyListeners(SWT.Selection, new Event());
					Workbench.settle();
				} catch (RuntimeException e) {
					failure[0] = e.toString();
				} finally {
					// Closes the wizard even on failure, so the command can return and the test
					// can report.
					if (!shell.isDisposed()) {
						shell.close();
					}
				}
			});
			Workbench.run("io.toro.coder.gloop.ui.commands.InvokeGloopCodeWizard", null);

			// Null means the callback found the wizard and pressed Finish without an error.
			assertEquals(null, failure[0]);
			// The generated class is expected in the same folder as the service, named
			// codegen_GreetInvoker.groovy.
			IFile code = service.getParent().getFile(new org.eclipse.core.runtime.Path("codegen_GreetInvoker.groovy"));
			assertTrue(code.exists(), "no " + code.getFullPath());
			String content = Workbench.read(code);
			assertTrue(content.startsWith("package codegen\n") && content.contains("class codegen_GreetInvoker {")
				&& content.contains("Invokes codegen.Greet ") && content.contains("/invoke/examples/gloop/codegen.Greet"), content);
		} finally {
			// Runs even on failure, so later tests do not see the URL setting or a running server.
			System.clearProperty(IntegrateInstanceStore.URL_SETTING);
			server.stop(0);
		}
	}
}
