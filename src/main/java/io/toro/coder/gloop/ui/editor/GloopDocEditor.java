/*
 * Keeps two observable Gloop models, one for inputs and one for outputs, in step with the Groovy
 * method under the caret, and writes edits made to those models back into that method's source.
 * Caret moves and editor reconciles go through handleDocumentChanged, which finds the enclosing
 * method in the shared AST, builds models from its parameters, return type and Gloop annotations,
 * and notifies registered listeners. Model edits are debounced into an UpdateMethodJob that runs
 * handleModelChanged on the UI thread; updateMethod then rewrites annotations, return type and
 * parameters through an ASTRewrite and applies the result to the document. The caretOffset,
 * selectedMethod and currentMethodKey fields carry the selection between both directions.
 * Togglable listeners and the discardNextReconcileEvent flag stop each direction from
 * re-triggering the other.
 */
package io.toro.coder.gloop.ui.editor;

import com.google.common.primitives.Primitives;

import io.toro.coder.core.CoderCoreConstants;
import io.toro.coder.core.databind.model.ModelPropertyChangeEvent;
import io.toro.coder.core.databind.model.ModelPropertyChangeListener;
import io.toro.coder.core.operation.DefaultUndoManager;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.core.util.Togglable;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.InvokeableContextObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.serviceviewer.GloopInputOutputProvider;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.GloopObjectRegistry;
import io.toro.gloop.object.builder.GloopObjectObjectBuilder;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopChoicesObject;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.step.invoke.decorate.gloopdoc.GloopObjectParserUtils;
import io.toro.gloop.service.step.invoke.util.InvokeCodeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.groovy.eclipse.editor.GroovyEditor;
import org.codehaus.groovy.eclipse.refactoring.actions.FormatGroovyAction;
import org.codehaus.groovy.eclipse.refactoring.actions.FormatKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IMemberValuePairBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.jdt.internal.core.manipulation.StubUtility;
import org.eclipse.jdt.ui.SharedASTProvider;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.text.edits.DeleteEdit;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.text.edits.TextEditGroup;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * {@code GloopDocEditor} provides a {@link GroovyEditor} that syncs with the IO Viewer.
 */
public class GloopDocEditor extends GroovyEditor implements GloopInputOutputProvider {

    private static final Logger logger = LoggerFactory.getLogger(GloopDocEditor.class);

    private GloopResolver gloopResolver;
    private GloopModelObservable inputModel;
    private GloopModelObservable outputModel;
    /**
     * Wrapped in Togglable so handleDocumentChanged can switch it off while it refills the models,
     * which would otherwise schedule a rewrite of the method being read.
     */
    private Togglable<ModelPropertyChangeListener> modelChangedListener;
    private Togglable<CaretListener> caretListener;
    private SourceViewer sourceViewer;
    private IDocument document;
    private UndoManager undoManager;
    /**
     * Last caret position reported by the caret listener; updateMethod also moves it to just
     * inside the edited region. Method lookups by position use this value, never the event passed
     * to handleDocumentChanged.
     */
    private int caretOffset = 0;
    private UpdateMethodJob updateMethodJob;
    /**
     * Binding key of the selected method, which lets getCurrentMethod find the same declaration in
     * a newer AST even after edits have shifted its offsets.
     */
    private String currentMethodKey;
    /**
     * Node from the AST that was current at selection time; only its start and length are used, to
     * test whether the caret is still inside it.
     */
    private MethodDeclaration selectedMethod;
    /**
     * Set after this editor applies its own edits so the reconcile those edits cause does not
     * clear the selection and rebuild the models.
     */
    private boolean discardNextReconcileEvent;
    /**
     * LinkedHashSet keeps listeners in registration order and ignores a second registration of the
     * same listener.
     */
    private Set<InputOutputChangedListener> listeners;

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        super.init(site, input);
        // Only file-backed inputs get a resolver built from the file; any other input gets an
        // empty resolver.
        if (input instanceof IFileEditorInput) {
            IFile file = ResourceUtil.getFile(input);
            this.gloopResolver = CoderGloopResolver.from(file);
        } else {
            this.gloopResolver = CoderGloopResolver.empty();
        }

        // Both models start with no parent and are loaded against the same resolver before any
        // listener is attached.
        this.inputModel = new InvokeableContextObservable(null, new GloopModel("gloopDocEditorInput"));
        GloopObservableFactory.loadProperties(this.gloopResolver, false, this.inputModel);
        this.outputModel = new InvokeableContextObservable(null, new GloopModel("gloopDocEditorOutput"));
        GloopObservableFactory.loadProperties(this.gloopResolver, false, this.outputModel);
        // Debounces model edits: each change cancels the pending job and schedules a new one 200
        // ms out. For example, three changes 50 ms apart leave only the last job, which runs about
        // 200 ms after the last change with the last event.
        this.modelChangedListener = Togglable.create(ModelPropertyChangeListener.class, e -> {
            // Wait for any other changes before updating
            if (updateMethodJob != null) {
                updateMethodJob.cancel();
            }
            updateMethodJob = new UpdateMethodJob(e);
            updateMethodJob.schedule(200);
        });
        // The same listener serves both models, so an edit to either one leads to a full rewrite
        // of the method from both models.
        this.inputModel.addModelPropertyChangeListener("changed", this.modelChangedListener.getListener());
        this.outputModel.addModelPropertyChangeListener("changed", this.modelChangedListener.getListener());
        this.undoManager = new DefaultUndoManager();
        this.listeners = new LinkedHashSet<>();
    }

    @Override
    protected SourceViewerDecorationSupport getSourceViewerDecorationSupport(ISourceViewer viewer) {
        // This hook is where the source viewer becomes available, so the viewer, the document and
        // the caret listener are set up here.
        this.sourceViewer = (SourceViewer) viewer;
        this.document = getDocumentProvider().getDocument(getEditorInput());
        // Each caret move records the offset and reruns handleDocumentChanged; the event built
        // here is not read there, because the method is located from caretOffset.
        this.caretListener = Togglable.create(CaretListener.class, e -> {
            this.caretOffset = e.caretOffset;
            handleDocumentChanged(new DocumentEvent(sourceViewer.getDocument(), this.caretOffset, 0, ""));
        });
        this.sourceViewer.getTextWidget().addCaretListener(this.caretListener.getListener());
        return super.getSourceViewerDecorationSupport(viewer);
    }

    @Override
    public GloopModelObservable getInput() {
        return this.inputModel;
    }

    @Override
    public GloopModelObservable getOutput() {
        return this.outputModel;
    }

    @Override
    public String getName() {
        // Shows the selected method's identifier, or the editor input's name when no method is
        // selected.
        return this.selectedMethod == null ? getEditorInput().getName() : selectedMethod.getName().getFullyQualifiedName();
    }

    @Override
    public void addIOChangedListener(InputOutputChangedListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeIOChangedListener(InputOutputChangedListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void reconciled(CompilationUnit ast, boolean forced, IProgressMonitor progressMonitor) {
        super.reconciled(ast, forced, progressMonitor);
        // The flag is cleared here, so only the first reconcile after our own edit is skipped.
        if (this.discardNextReconcileEvent) {
            // We are reporting a reconcile event from our own reconcile triggered from handleModelChanged(), so discard this event
            this.discardNextReconcileEvent = false;
            return;
        }
        // Always reset selected method to null
        this.sourceViewer.getTextWidget().getDisplay().asyncExec(() -> {
            this.selectedMethod = null;
            this.currentMethodKey = null;
            handleDocumentChanged(new DocumentEvent(document, this.caretOffset, 0, ""));
        });
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Object getAdapter(Class adapter) {
        // Exposes this editor as the IO provider, plus its resolver, undo manager and the project
        // of the edited file, to callers that adapt the editor.
        if (adapter == GloopInputOutputProvider.class) {
            return adapter.cast(this);
        }
        if (adapter == GloopResolver.class) {
            return adapter.cast(this.gloopResolver);
        }
        if (adapter == UndoManager.class) {
            return adapter.cast(this.undoManager);
        }
        if (adapter == IProject.class) {
            return adapter.cast(ResourceUtil.getFile(getEditorInput()).getProject());
        }
        return super.getAdapter(adapter);
    }

    private void handleDocumentChanged(DocumentEvent e) {
        // A blank or whitespace-only script leaves the current models and listeners untouched.
        if (this.sourceViewer.getDocument().get() == null || this.sourceViewer.getDocument().get().trim().isEmpty()) {
            // If the script is empty, then don't do anything
            return;
        }

        // If this is the same method as last time and were still inside the boundaries of the selected method, then just bail from updating
        if (this.selectedMethod != null && contains(this.caretOffset, this.selectedMethod.getStartPosition(), this.selectedMethod.getLength())) {
            return;
        }
        // Cleared before the lookup so a failed lookup leaves no stale key for getCurrentMethod.
        this.currentMethodKey = null;
        // WAIT_NO returns only an AST that is already available, so cu can be null; findMethod
        // then returns null and both models end up empty.
        CompilationUnit cu = SharedASTProvider.getAST(getInputJavaElement(), SharedASTProvider.WAIT_NO, new NullProgressMonitor());
        MethodDeclaration method = findMethod(cu, this.caretOffset);
        this.selectedMethod = method;
        try {
            // Disable while generating model
            this.modelChangedListener.setToggle(false);
            this.inputModel.withoutEvents(() -> outputModel.withoutEvents(() -> {
                // Both models are emptied even when no method is found, so a caret outside any
                // method shows no inputs or outputs.
                this.inputModel.getProperties().clear();
                this.outputModel.getProperties().clear();
                if (method != null) {
                    this.currentMethodKey = method.resolveBinding().getKey();
                    GloopModel tmpInputModel = getInputModel(method);
                    GloopModel tmpOutputModel = getOutputModel(method);
                    if (tmpInputModel != null) {
                        for (GloopObject<?> gloopObject : tmpInputModel.getGloopProperties()) {
                            // Each parsed Gloop object is wrapped as an observable child of the
                            // editor's model, so later edits fire the model's change events.
                            this.inputModel.getProperties()
                                .add(GloopObservableFactory.make(gloopResolver, false, (GloopObjectObservable) this.inputModel, gloopObject));
                        }
                    }
                    if (tmpOutputModel != null) {
                        for (GloopObject<?> gloopObject : tmpOutputModel.getGloopProperties()) {
                            this.outputModel.getProperties()
                                .add(GloopObservableFactory.make(gloopResolver, false, (GloopObjectObservable) this.outputModel, gloopObject));
                        }
                    }
                }
            }));
            // Listeners hear about every successful rebuild, including the one that empties the
            // models; a failure above is logged and they are not notified.
            this.listeners.forEach(listener -> listener.changed());
        } catch (Exception ex) {
            logger.error("Failed to generate input and output model from method", ex);
        } finally {
            this.modelChangedListener.setToggle(true);
        }
    }

    private void handleModelChanged(ModelPropertyChangeEvent e) {
        // The event is not inspected; the whole current input and output models are written back
        // to the method found by key or, failing that, by caret.
        CompilationUnit cu = SharedASTProvider.getAST(getInputJavaElement(), SharedASTProvider.WAIT_NO, new NullProgressMonitor());
        MethodDeclaration method = getCurrentMethod(cu);

        if (method != null) {
            try {
                // Disable while applying changes
                this.caretListener.setToggle(false);
                updateMethod(cu, method, this.inputModel.getGloopObject(), this.outputModel.getGloopObject());
                // We're going to do a reconcile event in the Editor right after all our changes come through.  Let's not process that one,
                // Since we're just modifying the document and don't really need to try re-finding our method after the edits get applied.
                this.discardNextReconcileEvent = true;
            } catch (Exception ex) {
                logger.error("Failed to update method from input and output model", ex);
            } finally {
                this.caretListener.setToggle(true);
            }
        }
    }

    /**
     * Prefers the stored binding key because offsets change as edits land; the caret position is
     * the fallback when there is no key or the key no longer matches a declaration.
     */
    private MethodDeclaration getCurrentMethod(CompilationUnit cu) {
        if (cu == null) {
            return null;
        }
        MethodDeclaration method = null;
        if (this.currentMethodKey != null) {
            method = (MethodDeclaration) cu.findDeclaringNode(this.currentMethodKey);
        }
        if (method == null) {
            method = findMethod(cu, this.caretOffset);
        }
        return method;
    }

    /**
     * Returns the first method whose range contains offset, or null when the AST is missing or no
     * method contains it.
     */
    private MethodDeclaration findMethod(CompilationUnit cu, int offset) {
        if (cu != null) {
            MethodFinder methodFinder = new MethodFinder(offset);
            cu.accept(methodFinder);
            return methodFinder.method;
        }
        return null;
    }

    private GloopModel getInputModel(MethodDeclaration method) {
        // A method with no parameters gives an empty model named "input".
        if (method.parameters().isEmpty()) {
            return new GloopModel("input");
        }
        GloopModel inputModel = new GloopModel("input");
        for (Object param : method.parameters()) {
            GloopObject<?> gloopObject = null;
            SingleVariableDeclaration var = (SingleVariableDeclaration) param;
            IVariableBinding varBinding = var.resolveBinding();
            String paramType = varBinding.getType().getQualifiedName();
            String paramName = var.getName().getFullyQualifiedName();
            // The execution context parameter is left out of the input model.
            if (GloopExecutionContext.class.getName().equals(paramType)) {
                continue;
            }

            // This lookup matches by simple name, through the suffix test in getAnnotation. Its
            // value string is parsed as gloop doc; a non-string value leaves gloopObject null, and
            // the parameter is then left out.
            IAnnotationBinding gloopObjectParam = getAnnotation(varBinding.getAnnotations(),
                GloopObjectParameter.class.getSimpleName());
            if (gloopObjectParam != null) {
                Object value = getMemberValue(gloopObjectParam, "value");
                if (value instanceof String) {
                    gloopObject = GloopObjectParserUtils.parseGloopDoc((String) value);
                }
            } else {
                // Without that annotation, the Gloop object is derived from the declared type and
                // named after the parameter.
                gloopObject = getGloopObject(var.getType(), varBinding.getType(), paramName);
            }

            // GloopParameter settings such as name, comments and allowNull are laid over whichever
            // object was produced.
            IAnnotationBinding gloopParam = getAnnotation(varBinding.getAnnotations(), GloopParameter.class.getName());
            if (gloopParam != null && gloopObject != null) {
                populateObject(gloopParam, gloopObject);
            }
            if (gloopObject != null) {
                inputModel.addChild(gloopObject);
            }
        }
        return inputModel;
    }

    private GloopModel getOutputModel(MethodDeclaration method) {
        IMethodBinding methodBinding = method.resolveBinding();
        String returnType = methodBinding.getReturnType().getQualifiedName();
        GloopObject<?> gloopObject = null;
        // A void method has no output model; handleDocumentChanged then leaves the output empty.
        if ("void".equals(returnType)) {
            return null;
        }
        // The return type's qualified name is tested as a suffix of the GloopModel and GloopCursor
        // class names; only return types other than those two are mapped from the type itself to
        // an object named "output".
        if (!GloopModel.class.getName().endsWith(returnType) && !GloopCursor.class.getName().endsWith(returnType)) {
            gloopObject = getGloopObject(method.getReturnType2(), methodBinding.getReturnType(), "output");
        } else {
            IAnnotationBinding gloopObjectParam = getAnnotation(methodBinding.getAnnotations(),
                GloopObjectParameter.class.getSimpleName());
            if (gloopObjectParam != null) {
                Object value = getMemberValue(gloopObjectParam, "value");
                if (value instanceof String) {
                    gloopObject = GloopObjectParserUtils.parseGloopDoc((String) value);
                }
                // A parsed model is used directly as the output model, so its children become the
                // outputs and GloopParameter is not applied to it.
                if (gloopObject instanceof GloopModel) {
                    return (GloopModel) gloopObject;
                }
            } else {
                // A GloopModel or GloopCursor return without GloopObjectParameter gives an empty
                // model named "output" as the single output.
                gloopObject = new GloopModel("output");
            }
        }
        GloopModel outputModel = new GloopModel("output");
        if (gloopObject != null) {
            outputModel.addChild(gloopObject);
        }

        // The GloopParameter settings go onto the single output object, not onto the wrapping
        // model.
        IAnnotationBinding gloopParam = getAnnotation(methodBinding.getAnnotations(), GloopParameter.class.getName());
        if (gloopParam != null && gloopObject != null) {
            populateObject(gloopParam, gloopObject);
        }

        return outputModel;
    }

    private void updateMethod(CompilationUnit cu, MethodDeclaration method, GloopModel input, GloopModel output) {
        TextEditGroup editGroup = new TextEditGroup("Update Method");

        AST ast = method.getAST();
        ASTRewrite rewrite = ASTRewrite.create(ast);
        // The import rewrite starts from the unit's existing imports; imports added while building
        // types and annotations are emitted as one edit before the document is changed.
        ImportRewrite importRewrite = StubUtility.createImportRewrite(cu, true);

        List<TextEdit> manualEdits = new ArrayList<>();

        ListRewrite methodAnnotations = rewrite.getListRewrite(method, method.getModifiersProperty());

        // Remove any existing GloopObjectParameter and GloopParameter annotations from the method.
        for (Object element : method.modifiers()) {
            if (element instanceof Annotation) {
                Annotation annotation = (Annotation) element;
                String type = annotation.getTypeName().getFullyQualifiedName();
                // Matching by suffix accepts the annotation written with a simple or a fully
                // qualified name.
                if (GloopObjectParameter.class.getName().endsWith(type) || GloopParameter.class.getName().endsWith(type)) {
                    manualEdits.add(new DeleteEdit(annotation.getStartPosition() - 1, 1));
                    methodAnnotations.remove(annotation, editGroup);
                }
            }
        }

        Type returnType = method.getReturnType2();
        if (!output.getGloopProperties().isEmpty()) {
            // If single property just use it.  If multiple, then use the whole model in the GloopObjectParameter annotation
            GloopObject<?> outputObject = output.getGloopProperties().size() == 1 ? output.getGloopProperties().get(0) : output;
            getAnnotation(ast, rewrite, importRewrite, outputObject, true)
                .ifPresent(generatedAnnotation -> methodAnnotations.insertFirst(generatedAnnotation, editGroup));

            // Primitive and void return types are replaced as plain text. The offset assumes
            // exactly one character between the type and the method name: for "void run(" with the
            // name at 105, 105 - 1 - 4 gives 101 - 4 = 100, and the four characters from 100 are
            // replaced.
            if (returnType.resolveBinding().isPrimitive() || "void".equals(returnType.resolveBinding().getQualifiedName())) {
                String typeName = returnType.resolveBinding().getQualifiedName();
                int returnOffset = method.getName().getStartPosition() - 1 - typeName.length();
                manualEdits.add(new ReplaceEdit(returnOffset, typeName.length(), getType(ast, importRewrite, outputObject).toString()));
            } else {
                rewrite.replace(returnType, getType(ast, importRewrite, outputObject), editGroup);
            }
        } else if (method.getReturnType2() != null && !returnType.resolveBinding().getQualifiedName().equals("void")) {
            // Change the return type to void
            rewrite.replace(method.getReturnType2(), ast.newPrimitiveType(PrimitiveType.VOID), editGroup);
        }

        ListRewrite paramRewrite = rewrite.getListRewrite(method, MethodDeclaration.PARAMETERS_PROPERTY);
        // Kind of a hacky way to get rid of any existing annotations, as well as any parameters that are no longer used.
        for (Object param : method.parameters()) {
            SingleVariableDeclaration var = (SingleVariableDeclaration) param;
            paramRewrite.remove(var, editGroup);
        }

        int paramIndex = 0;
        for (GloopObject<?> child : input.getGloopProperties()) {
            SingleVariableDeclaration newParam = ast.newSingleVariableDeclaration();
            newParam.setName(ast.newSimpleName(child.getName()));
            newParam.setType(getType(ast, importRewrite, child));
            // With two old parameters and three model inputs, indexes 0 and 1 replace the old ones
            // and index 2 is appended; with three old and one input, only index 0 is replaced.
            if (paramIndex < method.parameters().size()) {
                paramRewrite.replace((ASTNode) method.parameters().get(paramIndex), newParam, editGroup);
            } else {
                // Appended parameters start with a newline placeholder so each begins on its own
                // line.
                newParam.modifiers().add(rewrite.createStringPlaceholder("\n", ASTNode.MARKER_ANNOTATION));
                paramRewrite.insertLast(newParam, editGroup);
            }

            // A generated annotation is followed by another newline placeholder, so the parameter
            // type starts on the line after its annotation.
            getAnnotation(ast, rewrite, importRewrite, child, false).ifPresent(generatedAnnotation -> {
                newParam.modifiers().add(generatedAnnotation);
                newParam.modifiers().add(rewrite.createStringPlaceholder("\n", ASTNode.MARKER_ANNOTATION));
            });
            paramIndex++;
        }

        // The rewrite edits are computed against the live document, then the manual deletes and
        // replacements and the import edit join them, so everything is applied in one pass.
        TextEdit textEdit = rewrite.rewriteAST(this.document, null);
        textEdit.addChildren(manualEdits.toArray(new TextEdit[0]));
        try {
            textEdit.addChild(importRewrite.rewriteImports(null));
            textEdit.apply(this.document);

            // Points the caret offset just inside the changed range so later lookups by position
            // still land in the edited code.
            this.caretOffset = textEdit.getOffset() + 1;

            // Only indentation is adjusted, and only across the range that the combined edit
            // covered.
            FormatGroovyAction action = new FormatGroovyAction(getSite(), FormatKind.INDENT_ONLY);
            action.run(new TextSelection(textEdit.getOffset(), textEdit.getLength()));
        } catch (MalformedTreeException | BadLocationException | CoreException e) {
            logger.error("Failed to apply AST rewrite changes", e);
        }
    }

    /**
     * Returns a GloopObjectParameter holding a gloop doc string for models that have properties or
     * are arrays, a GloopParameter listing only the non-default settings otherwise, or nothing
     * when every setting is at its default.
     */
    private Optional<Annotation> getAnnotation(AST ast, ASTRewrite rewrite, ImportRewrite importRewrite, GloopObject<?> object,
        boolean output) {

        String comments = object.getComments();
        Object defaultValue = object.getDefaultValue();
        boolean allowNull = object.isAllowNull();
        Collection<?> choices = Collections.emptyList();
        boolean allowOtherValues = false;
        boolean allowExtraProperties = false;
        boolean hasProperties = false;

        if (object instanceof GloopChoicesObject) {
            GloopChoicesObject<?> gloopChoices = (GloopChoicesObject<?>) object;
            choices = gloopChoices.getChoices();
            allowOtherValues = gloopChoices.isAllowOtherValues();
        }

        if (object instanceof GloopModel) {
            GloopModel model = (GloopModel) object;
            allowExtraProperties = model.getAllowExtraProperties();
            // An array model counts as having properties even when it has no children.
            hasProperties = !model.getGloopProperties().isEmpty() || model.isArray();
        }

        if (hasProperties) {
            SingleMemberAnnotation annotation = ast.newSingleMemberAnnotation();
            annotation.setTypeName(ast.newName(GloopObjectParameter.class.getSimpleName()));
            importRewrite.addImport(GloopObjectParameter.class.getName());

            StringLiteral docString = ast.newStringLiteral();
            // Output docs are always wrapped in a model named "output"; in the whole-model case
            // its children are added directly instead of nesting the model inside another one.
            if (output) {
                GloopModel outputModel = new GloopModel("output");
                if (object == this.outputModel.getGloopObject()) {
                    // There are more than 1 output, so send the whole model
                    outputModel.addChildren(((GloopModel) object).getGloopProperties());
                } else {
                    outputModel.addChild(object);
                }
                docString.setLiteralValue(outputModel.getGloopDocString());
            } else {
                docString.setLiteralValue(object.getGloopDocString());
            }
            annotation.setValue(docString);

            return Optional.of(annotation);
        } else if (!StringUtils.isNotBlank(comments) && (defaultValue == null || String.valueOf(defaultValue).isEmpty()) && allowNull
            && choices.isEmpty() && !allowOtherValues && !allowExtraProperties
            && (!output || Objects.equals("output", object.getName()))) {
            // Short circuit if there is nothing to put in the annotation
            return Optional.empty();
        }

        NormalAnnotation annotation = ast.newNormalAnnotation();
        annotation.setTypeName(ast.newName(GloopParameter.class.getSimpleName()));
        importRewrite.addImport(GloopParameter.class.getName());

        if (StringUtils.isNotBlank(comments)) {
            annotation.values().add(createValue(ast, rewrite, "value", comments));
        }
        // Inputs take their names from the parameter names, so only an output named something
        // other than "output" needs an explicit name.
        if (output && !Objects.equals("output", object.getName())) {
            annotation.values().add(createValue(ast, rewrite, "name", object.getName()));
        }

        if (defaultValue != null && !String.valueOf(defaultValue).isEmpty()) {
            annotation.values().add(createValue(ast, rewrite, "defaultValue", String.valueOf(defaultValue)));
        }

        // allowNull is written only when false, because true is the default state that the check
        // above omits.
        if (!allowNull) {
            annotation.values().add(createValue(ast, rewrite, "allowNull", allowNull));
        }
        if (!choices.isEmpty()) {
            // The choices array is passed as the varargs array itself, so a single choice becomes
            // one literal and several become a bracketed list.
            annotation.values().add(createValue(ast, rewrite, "choices", choices.toArray()));
        }
        if (allowOtherValues) {
            annotation.values().add(createValue(ast, rewrite, "allowOtherValues", allowOtherValues));
        }
        if (allowExtraProperties) {
            annotation.values().add(createValue(ast, rewrite, "allowExtraProperties", allowExtraProperties));
        }
        return Optional.of(annotation);
    }

    /**
     * Builds a name = value pair. Several values are rendered as literal text joined into a
     * bracketed placeholder typed as an array initializer; for the values a and b the text is [
     * "a", "b" ].
     */
    private MemberValuePair createValue(AST ast, ASTRewrite rewrite, String name, Object... values) {
        MemberValuePair member = ast.newMemberValuePair();
        member.setName(ast.newSimpleName(name));
        if (values.length == 1) {
            Object value = values[0];
            member.setValue(createLiteral(ast, value));
        } else {
            String array = Stream.of(values).map(item -> createLiteral(ast, item).toString()).collect(Collectors.joining(", "));
            array = new StringBuilder().append("[ ").append(array).append(" ]").toString();
            member.setValue((Expression) rewrite.createStringPlaceholder(array, ASTNode.ARRAY_INITIALIZER));
        }
        return member;
    }

    /**
     * Strings and booleans keep their literal kind; any other value is written as a string literal
     * of String.valueOf, so 5 becomes "5".
     */
    private Expression createLiteral(AST ast, Object value) {
        if (value instanceof String) {
            StringLiteral literal = ast.newStringLiteral();
            literal.setLiteralValue((String) value);
            return literal;
        }
        if (value instanceof Boolean) {
            BooleanLiteral literal = ast.newBooleanLiteral((Boolean) value);
            return literal;
        }
        StringLiteral literal = ast.newStringLiteral();
        literal.setLiteralValue(String.valueOf(value));
        return literal;
    }

    /**
     * Returns the first annotation whose qualified type name ends with name, so both simple and
     * fully qualified names match; null when none does.
     */
    private IAnnotationBinding getAnnotation(IAnnotationBinding[] annotations, String name) {
        for (IAnnotationBinding annotation : annotations) {
            if (annotation.getAnnotationType().getQualifiedName().endsWith(name)) {
                return annotation;
            }
        }
        return null;
    }

    private Object getMemberValue(IAnnotationBinding annotation, String name) {
        // A null name returns the first member pair, but only when the annotation declares at
        // least one pair explicitly.
        if (name == null && annotation.getDeclaredMemberValuePairs().length > 0) {
            return annotation.getAllMemberValuePairs()[0].getValue();
        }
        // getAllMemberValuePairs includes members that were left at their declared defaults, so an
        // unset member yields its default rather than null.
        for (IMemberValuePairBinding member : annotation.getAllMemberValuePairs()) {
            if (Objects.equals(member.getName(), name)) {
                return member.getValue();
            }
        }
        return null;
    }

    /**
     * Maps a Gloop object to a source type and records any import that type needs: non-model
     * arrays become List of the element type, boxed primitives become primitives such as int for
     * java.lang.Integer, and other types become their simple names.
     */
    private Type getType(AST ast, ImportRewrite importRewrite, GloopObject<?> object) {
        String typeClassName = GloopUtil.getTypeClassName(object);
        if (object.isArray() && !(object instanceof GloopModel)) {
            ParameterizedType parameterizedType = ast.newParameterizedType(ast.newSimpleType(ast.newName(List.class.getSimpleName())));
            parameterizedType.typeArguments().add(ast.newSimpleType(ast.newName(CoderResourceUtil.getNameFromNamespace(typeClassName))));
            importRewrite.addImport(List.class.getName());
            importRewrite.addImport(typeClassName);
            return parameterizedType;
        }
        if (CoderCoreConstants.BOXED_PRIMITIVES.contains(typeClassName)) {
            try {
                // If the boxed class cannot be loaded, the code falls through to a simple type
                // built from the boxed name, which gets no import.
                typeClassName = Primitives.unwrap(Class.forName(typeClassName)).getName();
                return ast.newPrimitiveType(PrimitiveType.toCode(typeClassName));
            } catch (ClassNotFoundException e) {
                // Not going to happen
            }
        } else {
            importRewrite.addImport(typeClassName);
        }

        return ast.newSimpleType(ast.newName(CoderResourceUtil.getNameFromNamespace(typeClassName)));
    }

    /**
     * Maps a declared type to a registered Gloop object named name. Arrays use the element type, a
     * List with one type argument uses that argument, other parameterized types give null, and
     * plain types use the class itself; every collection result is marked as an array.
     */
    private GloopObject<?> getGloopObject(Type type, ITypeBinding typeBinding, String name) {
        Object result = null;
        String typeName = typeBinding.getQualifiedName();
        try {
            if (type.isArrayType()) {
                result = GloopObjectRegistry.getRegisteredObjectByType(typeBinding.getElementType().getQualifiedName(), name);
                ((GloopObject<?>) result).setArray(true);
            } else if (type instanceof ParameterizedType) {
                ParameterizedType parameterizedType = (ParameterizedType) type;
                final String parameterizedTypeName = parameterizedType.getType().resolveBinding().getQualifiedName();
                // Only a list with a declared element type is supported
                if (parameterizedTypeName.startsWith(List.class.getName()) && parameterizedType.typeArguments().size() == 1) {
                    final String typeArg = ((Type) parameterizedType.typeArguments().get(0)).resolveBinding().getQualifiedName();
                    try {
                        Class<?> tempClazz = InvokeCodeUtils.getClass(typeArg);
                        result = GloopObjectRegistry.getRegisteredObject(tempClazz, name);
                    } catch (ClassNotFoundException e) {
                        // A List element type that cannot be loaded becomes a plain object that
                        // keeps the element's class name.
                        result = GloopObjectObjectBuilder.New(name).objectClassName(typeArg).build();
                    }
                    ((GloopObject<?>) result).setArray(true);
                }
            } else {
                Class<?> clazz = InvokeCodeUtils.getClass(typeName);
                result = GloopObjectRegistry.getRegisteredObject(clazz, name);
            }

            return (GloopObject<?>) result;
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded gives a plain object named name, unless a result was
            // already produced before the failure.
            if (result == null) {
                result = new GloopObjectObject(name);
            }
            return (GloopObject<?>) result;
        }
    }

    /**
     * Copies GloopParameter members onto the object. A blank name leaves the existing name, while
     * comments, default value and allowNull are always overwritten with the member values or their
     * declared defaults.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void populateObject(IAnnotationBinding gloopParameter, GloopObject<?> gloopObject) {
        String name = (String) getMemberValue(gloopParameter, "name");
        if (!StringUtils.isBlank(name)) {
            ((GloopObject) gloopObject).setName(name);
        }
        ((GloopObject) gloopObject).setComments((String) getMemberValue(gloopParameter, "value"));
        ((GloopObject) gloopObject).setDefaultValue(getMemberValue(gloopParameter, "defaultValue"));
        gloopObject.setAllowNull((Boolean) getMemberValue(gloopParameter, "allowNull"));
        if (gloopObject instanceof GloopChoicesObject) {
            GloopChoicesObject<?> gloopChoices = (GloopChoicesObject<?>) gloopObject;
            // Choices replace the existing list only when the member yields a value.
            Object[] choices = (Object[]) getMemberValue(gloopParameter, "choices");
            if (choices != null) {
                gloopChoices.setChoices(Arrays.asList(choices));
            }
            gloopChoices.setAllowOtherValues((Boolean) getMemberValue(gloopParameter, "allowOtherValues"));
        } else if (gloopObject instanceof GloopModel) {
            GloopModel gloopModel = (GloopModel) gloopObject;
            gloopModel.setAllowExtraProperties((Boolean) getMemberValue(gloopParameter, "allowExtraProperties"));
        }
    }

    private boolean contains(int offset, int start, int length) {
        // Inclusive of both ends of the range
        return offset >= start && offset <= start + length;
    }

    /**
     * Visits method declarations without entering Javadoc or method bodies, so methods inside
     * local or anonymous classes are never chosen; the first method in traversal order whose range
     * contains the offset wins.
     */
    private class MethodFinder extends ASTVisitor {
        int offset;
        MethodDeclaration method;

        public MethodFinder(int offset) {
            super(false);
            this.offset = offset;
        }

        @Override
        public boolean visit(MethodDeclaration node) {
            if (this.method != null) {
                // Our method has been found. Skip any more traversal.
                return false;
            }
            if (contains(this.offset, node.getStartPosition(), node.getLength())) {
                this.method = node;
            }
            // We've either found the method, or it's not in this method.  No reason to examine the children anyway.
            return false;
        }
    }

    /**
     * Carries the triggering event from the debounce listener; cancelling a job that has not
     * started yet drops that pending update.
     */
    private class UpdateMethodJob extends Job {

        private ModelPropertyChangeEvent event;

        public UpdateMethodJob(ModelPropertyChangeEvent event) {
            super("Update Method");
            this.event = event;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // We want to run our updates on the UI thread
            sourceViewer.getTextWidget().getDisplay().syncExec(() -> handleModelChanged(this.event));
            // Reports success whatever handleModelChanged does, since that method logs its own
            // failures.
            return Status.OK_STATUS;
        }
    }
}
