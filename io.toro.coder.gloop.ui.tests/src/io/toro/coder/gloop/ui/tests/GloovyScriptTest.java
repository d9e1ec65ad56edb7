package io.toro.coder.gloop.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import io.toro.coder.gloop.core.model.GloovyStepObservable;
import io.toro.coder.gloop.ui.editor.GloopServiceEditor;
import io.toro.coder.gloop.ui.serviceviewer.EditGroovyScriptDialog;
import io.toro.coder.groovy.ui.viewer.GroovyScriptViewer;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.stubs.integrate.IntegrateServerStandIn;
import io.toro.gloop.service.AbstractGloopService;
import io.toro.gloop.service.GloopService;
import io.toro.gloop.service.step.gloovy.GloovyStep;

/** Gloovy scripts edited in the Groovy script dialog of an open service, validated by the loopback server. */
public class GloovyScriptTest {

	private static final String SERVICE = "{\"type\":\"gloop\",\"name\":\"Greet\","
			+ "\"input\":{\"name\":\"input\",\"properties\":[{\"name\":\"name\",\"type\":\"string\"}]},"
			+ "\"output\":{\"name\":\"output\",\"properties\":[{\"name\":\"greeting\",\"type\":\"string\"}]},"
			+ "\"steps\":[{\"type\":\"gloovy\",\"script\":\"greeting = 'Hi'\"}]}";

	private static HttpServer server;

	@BeforeAll
	static void startServer() throws Exception {
		IProject project = Workbench.file("api/Person.model", "{\"name\":\"Person\",\"properties\":[]}").getProject();
		// Port 0 lets the system pick a free port, which is read back to build the URL.
		server = IntegrateServerStandIn.start(0, project.getLocation().toFile().toPath());
		System.setProperty(IntegrateInstanceStore.URL_SETTING, "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@AfterAll
	static void stopServer() {
		// Clearing the property keeps later test classes from reaching a server that is about to
		// stop.
		System.clearProperty(IntegrateInstanceStore.URL_SETTING);
		server.stop(0);
	}

	/** Opens the service, selects its Gloovy step and runs EditGloovyScript; the dialog is handled by onDialog. */
	private static GloopServiceEditor editScript(IFile file, Consumer<EditGroovyScriptDialog> onDialog) throws Exception {
		GloopServiceEditor editor = (GloopServiceEditor) Workbench.open(file);
		Tree tree = editor.getGloopServiceViewer().getTree();
		// Expanding all items makes nested tree items exist, so the recursive search below can
		// reach a Gloovy step at any depth.
		editor.getGloopServiceViewer().getViewer().expandAll();
		Object gloovyStep = gloovyStep(tree.getItems());
		assertNotNull(gloovyStep, "no Gloovy step in the viewer");
		editor.getGloopServiceViewer().getViewer().setSelection(new StructuredSelection(gloovyStep), true);
		// after a dialog closed, the workbench window is active again only when asked (no window manager here)
		tree.getShell().forceActive();
		Workbench.focus(tree);

		boolean[] opened = { false };
		Display display = Display.getCurrent();
		// The timer checks every 200 ms whether the active shell belongs to an
		// EditGroovyScriptDialog and stops rescheduling once it has handed that dialog on.
		display.timerExec(200, new Runnable() {
			@Override
			public void run() {
				Shell shell = display.getActiveShell();
				if (shell != null && shell.getData() instanceof EditGroovyScriptDialog dialog) {
					opened[0] = true;
					onDialog.accept(dialog);
				} else {
					display.timerExec(200, this);
				}
			}
		});
		Workbench.run("io.toro.coder.gloop.ui.commands.EditGloovyScript", Map.of());
		assertTrue(opened[0], "EditGloovyScript opened no Groovy script dialog");
		return editor;
	}

	private static Object gloovyStep(TreeItem[] items) {
		for (TreeItem item : items) {
			// Depth-first search that returns the first GloovyStepObservable found, or null when
			// no item holds one.
			Object found = item.getData() instanceof GloovyStepObservable ? item.getData() : gloovyStep(item.getItems());
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void setScript(EditGroovyScriptDialog dialog, String script) {
		// The first StyledText in the dialog's shell is the script editor; the predicate accepts
		// any.
		IntegrateServerTest.find(dialog.getShell(), StyledText.class, text -> true).setText(script);
	}

	private static void pressOk(EditGroovyScriptDialog dialog) {
		// Finds the dialog's button by its OK id and fires its Selection listeners.
		IntegrateServerTest.press(dialog.getShell(), IDialogConstants.OK_ID);
	}

	@Test
	public void scriptConfirmedInTheDialogIsSaved() throws Exception {
		IFile file = Workbench.file("api/Greet.gloop", SERVICE);
		GloopServiceEditor editor = editScript(file, dialog -> {
			assertEquals("greeting = 'Hi'", dialog.getScript());
			setScript(dialog, "greeting = 'Hello ' + name");
			pressOk(dialog);
		});
		editor.doSave(null);
		Workbench.page().closeEditor(editor, false);

		GloopService saved = (GloopService) AbstractGloopService.unmarshall(Workbench.read(file));
		// The saved file must hold the script typed in the dialog, not the original one.
		assertEquals("greeting = 'Hello ' + name", ((GloovyStep) saved.children().get(0)).getGloovyScript());
	}

	@Test
	public void syntaxErrorIsShownAtItsLine() throws Exception {
		IFile file = Workbench.file("api/Broken.gloop", SERVICE.replace("Greet", "Broken"));
		String[] error = { null };
		GloopServiceEditor editor = editScript(file, dialog -> {
			setScript(dialog, "def a = 1\ndef b = a +* 2\ngreeting = b");
			IAnnotationModel annotations = annotationModel(dialog);
			// Polls for up to 20 seconds, settling the UI so validation results arrive, and takes
			// the text and line of a JDT error annotation; an exception while reading it is kept
			// as the message, so the assertion shows it.
			long end = System.currentTimeMillis() + 20_000;
			while (error[0] == null && System.currentTimeMillis() < end) {
				Workbench.settle();
				for (Iterator<Annotation> it = annotations.getAnnotationIterator(); it.hasNext();) {
					Annotation annotation = it.next();
					if (!"org.eclipse.jdt.ui.error".equals(annotation.getType())) {
						continue;
					}
					try {
						error[0] = annotation.getText() + " @" + documentLine(dialog, annotations, annotation);
					} catch (Exception e) {
						error[0] = e.toString();
					}
				}
			}
			pressOk(dialog);
		});
		// Closed without saving, since only the shown error matters.
		Workbench.page().closeEditor(editor, false);

		assertNotNull(error[0], "no error shown in the dialog");
		// An error on the second line yields a string ending in "@2".
		assertTrue(error[0].contains("Unexpected input") && error[0].endsWith("@2"), error[0]);
	}

	private static GroovyScriptViewer viewer(EditGroovyScriptDialog dialog) {
		try {
			// The viewer sits in a private field, read by reflection; a missing field fails the
			// test with an AssertionError.
			Field field = EditGroovyScriptDialog.class.getDeclaredField("sourceViewer");
			field.setAccessible(true);
			return (GroovyScriptViewer) field.get(dialog);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static IAnnotationModel annotationModel(EditGroovyScriptDialog dialog) {
		return viewer(dialog).getAnnotationModel();
	}

	/** The 1-based line of the document the annotation is on. */
	private static int documentLine(EditGroovyScriptDialog dialog, IAnnotationModel model, Annotation annotation)
			throws Exception {
		// getLineOfOffset counts from 0, so an annotation in the document's second line gives 1,
		// returned as 2.
		return viewer(dialog).getDocument().getLineOfOffset(model.getPosition(annotation).getOffset()) + 1;
	}
}
