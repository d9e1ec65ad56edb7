package io.toro.coder.gloop.ui.tests;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;

/** What the workbench tests do as a user would: files in an Integrate package, editors, commands, typing. */
final class Workbench {

	private Workbench() {
	}

	/** A file under the code folder of package "examples" of the Integrate instance project "integrate". */
	static IFile file(String path, String content) throws Exception {
		// The project is created and opened when missing, so each test can run in a fresh
		// workspace.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("integrate");
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		IFile file = project.getFile("examples/code/" + path);
		create(file.getParent());
		if (file.exists()) {
			// An existing file is overwritten, so each test starts from the given content, with no
			// local history kept.
			file.setContents(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, false, null);
		} else {
			file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
		}
		return file;
	}

	/**
	 * Missing folders are created from the top down; the recursion stops at the project, which is
	 * no folder.
	 */
	private static void create(IContainer container) throws Exception {
		if (container instanceof IFolder folder && !folder.exists()) {
			create(folder.getParent());
			folder.create(true, true, null);
		}
	}

	static String read(IFile file) throws Exception {
		try (var in = file.getContents(true)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static IWorkbenchPage page() {
		// The first workbench window is taken as the window of the tests.
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	static IEditorPart open(IFile file) throws Exception {
		IEditorPart editor = IDE.openEditor(page(), file);
		settle();
		return editor;
	}

	/** Runs a command through the handler service, as a menu or key binding does. */
	static Object run(String commandId, Map<String, String> parameters) throws Exception {
		Command command = PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(commandId);
		Object result = PlatformUI.getWorkbench().getService(IHandlerService.class)
			.executeCommand(ParameterizedCommand.generateCommand(command, parameters), null);
		settle();
		return result;
	}

	/** Gives the focus to a control, so that the contexts of its part become active. */
	static void focus(Control control) {
		// no window manager under Xvfb: a closed dialog leaves no active shell behind
		control.getShell().forceActive();
		control.setFocus();
		settle();
	}

	/** Types a text into the cell editor that has the focus and presses Enter. */
	static void type(String text) {
		// The cast fails when the focus is not on a text, that is when no cell editor opened.
		Text editor = (Text) Display.getCurrent().getFocusControl();
		editor.setText(text);
		// DefaultSelection is what Enter sends, which commits the cell editor.
		editor.notifyListeners(SWT.DefaultSelection, new Event());
		settle();
	}

	/**
	 * Dispatches events for at least 300 ms and then until the queue is empty, so that work posted
	 * by the last action has run.
	 */
	static void settle() {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 300;
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.sleep();
				display.wake();
			}
		}
		while (display.readAndDispatch()) {
		}
	}
}
