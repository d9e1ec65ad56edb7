/*
 * Creates a workspace Java project holding two annotation types and an example class, opens the
 * class in GloopDocEditor, and checks that the IO view follows the caret. With the caret inside
 * greet, the view's input model lists the method's parameters and its output model the
 * method-level annotation's name. Adding an input through the AddGloopObject command and typing
 * its name rewrites the method signature in the editor's document. Moving the caret to the class
 * header empties both models. The editor reconciles in the background, so each step polls with
 * waitFor instead of asserting at once.
 */
package io.toro.coder.gloop.ui.tests;

import static io.toro.coder.gloop.ui.tests.Workbench.focus;
import static io.toro.coder.gloop.ui.tests.Workbench.page;
import static io.toro.coder.gloop.ui.tests.Workbench.run;
import static io.toro.coder.gloop.ui.tests.Workbench.settle;
import static io.toro.coder.gloop.ui.tests.Workbench.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jdt.ui.SharedASTProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.ui.editor.GloopDocEditor;
import io.toro.coder.gloop.ui.serviceviewer.IOView;

/**
 * The Gloop Doc editor and the IO view. JDT has no compilation unit for .groovy files under the Groovy-Eclipse stand-in,
 * so the editor is opened on a .java file of a Java project.
 */
public class GloopDocEditorTest {

	private static final String PARAMETER = "package io.toro.gloop.annotation;\n"
			+ "import java.lang.annotation.*;\n"
			+ "@Retention(RetentionPolicy.RUNTIME) @Target({ ElementType.PARAMETER, ElementType.METHOD })\n"
			+ "public @interface GloopParameter {\n"
			+ "	String value() default \"\";\n"
			+ "	String name() default \"\";\n"
			+ "	String defaultValue() default \"\";\n"
			+ "	boolean allowNull() default true;\n"
			+ "	String[] choices() default {};\n"
			+ "	boolean allowOtherValues() default false;\n"
			+ "	boolean allowExtraProperties() default false;\n"
			+ "}\n";

	/**
	 * Written beside PARAMETER in the same package; its value() has no default, so any use of it
	 * must give one.
	 */
	private static final String OBJECT_PARAMETER = "package io.toro.gloop.annotation;\n"
			+ "import java.lang.annotation.*;\n"
			+ "@Retention(RetentionPolicy.RUNTIME) @Target({ ElementType.PARAMETER, ElementType.METHOD })\n"
			+ "public @interface GloopObjectParameter {\n"
			+ "	String value();\n"
			+ "}\n";

	/**
	 * Caret offsets come from indexOf on this text: "return name" lies inside greet's body and
	 * "public class" outside any method. The expected models follow from it: inputs name and
	 * count, where name carries the comment "who", and one output, greeting.
	 */
	private static final String SOURCE = "package examples;\n"
			+ "\n"
			+ "import io.toro.gloop.annotation.GloopParameter;\n"
			+ "\n"
			+ "public class Greeter {\n"
			+ "\n"
			+ "	@GloopParameter(name = \"greeting\")\n"
			+ "	public String greet(@GloopParameter(\"who\") String name, int count) {\n"
			+ "		return name;\n"
			+ "	}\n"
			+ "}\n";

	@AfterEach
	public void closeAll() {
		// false discards unsaved document edits without a prompt, so the typed parameter is never
		// saved.
		page().closeAllEditors(false);
		settle();
	}

	@Test
	public void caretInMethodShowsItsModelsInputEditsWriteTheSourceAndOutsideNothing() throws Exception {
		GloopDocEditor editor = open();
		// showView activates the view, so the editor is activated again so that caret moves come
		// from the active part.
		IOView view = (IOView) page().showView("io.toro.coder.gloop.ui.serviceviewer.IOView");
		page().activate(editor);
		settle();

		caret(editor, SOURCE.indexOf("return name"));
		// The models fill only after the editor reconciles; asserting before this would see an
		// empty model.
		waitFor(() -> !view.getInputViewer().getGloopModel().getProperties().isEmpty());
		// Parameter order is kept, and count appears although it has no annotation.
		assertEquals(List.of("name", "count"), names(view.getInputViewer().getGloopModel()));
		assertEquals("who", property(view.getInputViewer().getGloopModel(), "name").getGloopObject().getComments());
		assertEquals(List.of("greeting"), names(view.getOutputViewer().getGloopModel()));

		var input = view.getInputViewer();
		// The tree takes the focus before the selection is set so that the command acts on the
		// input viewer, with count, the last input, as its anchor.
		focus(input.getTree());
		input.getViewer().setSelection(new StructuredSelection(property(input.getGloopModel(), "count")));
		settle();
		run("io.toro.coder.gloop.ui.commands.AddGloopObject", Map.of("io.toro.coder.gloop.ui.commands.AddGloopObject.type", "string"));
		// the new input is written at once, as "property": its name is typed once the editor has reconciled that
		ITypeRoot unit = JavaUI.getEditorInputTypeRoot(editor.getEditorInput());
		// getAST with WAIT_NO returns null while no AST is ready; String.valueOf turns that into
		// "null", which fails the contains check, so the loop keeps settling.
		waitFor(() -> String.valueOf(SharedASTProvider.getAST(unit, SharedASTProvider.WAIT_NO, null)).contains("String property"));
		// Typing before the reconcile would race the background AST that the rename is applied to.
		type("city");

		waitFor(() -> editor.getDocumentProvider().getDocument(editor.getEditorInput()).get().contains("String city"));
		// Whitespace is collapsed to single spaces so the check does not depend on how the writer
		// breaks or indents the signature.
		String source = editor.getDocumentProvider().getDocument(editor.getEditorInput()).get().replaceAll("\\s+", " ");
		// The shorthand @GloopParameter("who") comes back as value = "who", and the new String
		// city parameter follows count.
		assertTrue(source.contains("greet(@GloopParameter(value = \"who\") String name, int count, String city) {"), source);

		// outside any method the IO view has nothing
		caret(editor, SOURCE.indexOf("public class"));
		// waitFor returns quietly when its ten seconds run out, so the assertions below are what
		// report a model that never empties.
		waitFor(() -> view.getInputViewer().getGloopModel().getProperties().isEmpty());
		assertTrue(view.getInputViewer().getGloopModel().getProperties().isEmpty());
		assertTrue(view.getOutputViewer().getGloopModel().getProperties().isEmpty());
	}

	/** Makes a Java project with the Gloop annotations and the source, and opens the source in the Gloop Doc editor. */
	private static GloopDocEditor open() throws Exception {
		// The project is created and set up only once and reused by later runs; only the example
		// source is rewritten each time.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("gloopdoc");
		if (!project.exists()) {
			project.create(null);
			project.open(null);
			IProjectDescription description = project.getDescription();
			// Without the Java nature, JavaCore.create would give a project whose classpath JDT
			// does not manage.
			description.setNatureIds(new String[] { JavaCore.NATURE_ID });
			project.setDescription(description, null);
			IJavaProject javaProject = JavaCore.create(project);
			// The classpath holds the src folder and the JRE container, with output going to bin.
			javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath().append("src")),
				JavaCore.newContainerEntry(new org.eclipse.core.runtime.Path("org.eclipse.jdt.launching.JRE_CONTAINER")) },
				project.getFullPath().append("bin"), null);
			write(project.getFile("src/io/toro/gloop/annotation/GloopParameter.java"), PARAMETER);
			write(project.getFile("src/io/toro/gloop/annotation/GloopObjectParameter.java"), OBJECT_PARAMETER);
		}
		IFile file = project.getFile("src/examples/Greeter.java");
		// Rewriting SOURCE on each open means every test starts from the same text and offsets.
		write(file, SOURCE);
		// The editor id is given explicitly because a .java file would otherwise open in its
		// default editor.
		GloopDocEditor editor = (GloopDocEditor) IDE.openEditor(page(), file, "io.toro.coder.gloop.ui.editor.GloopDocEditor");
		settle();
		return editor;
	}

	private static void write(IFile file, String content) throws Exception {
		// Missing parent folders are made first, since a file cannot be created in a folder that
		// does not exist.
		create(file.getParent());
		var in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		if (file.exists()) {
			// force is true so the write goes ahead even if the workspace is out of sync with the
			// disk; no local history is kept.
			file.setContents(in, true, false, null);
		} else {
			file.create(in, true, null);
		}
	}

	private static void create(IContainer container) throws Exception {
		// Recurses upward to the first folder that exists, stopping at the project because an
		// IProject is not an IFolder; for src/examples with neither present, src is created first,
		// then examples.
		if (container instanceof IFolder folder && !folder.exists()) {
			create(folder.getParent());
			folder.create(true, true, null);
		}
	}

	private static void caret(GloopDocEditor editor, int offset) {
		// A length of 0 places the caret at the offset without selecting any text.
		editor.selectAndReveal(offset, 0);
		settle();
	}

	/** Runs the event loop until the condition holds (the editor reconciles in the background), at most ten seconds. */
	private static void waitFor(BooleanSupplier condition) {
		// The deadline is ten seconds from now; when it passes the loop ends without failing, and
		// the caller's own assertion decides.
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			settle();
		}
	}

	/**
	 * Names are returned in the model's order, so the assertions also check the order of
	 * parameters.
	 */
	private static List<String> names(GloopModelObservable model) {
		return model.getProperties().stream().map(p -> p.getGloopObject().getName())
			.collect(Collectors.toList());
	}

	/**
	 * orElseThrow throws NoSuchElementException when no property has the name.
	 */
	private static GloopObjectObservable<?> property(GloopModelObservable model, String name) {
		return model.getProperties().stream()
			.filter(p -> name.equals(p.getGloopObject().getName())).findFirst().orElseThrow();
	}
}
