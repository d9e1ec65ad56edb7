/*
 * Shows a resizable dialog for editing a script or expression. On one side of a sash is a Groovy
 * source viewer; on the other is a model tree that gets space only when a context model is set,
 * and its nodes can be inserted into the text as paths. The evaluate flag decides which of two
 * documents is live: the viewer's own Groovy document, with content assist, semantic reconciling
 * and validation, or a plain text document; setEvaluate copies the text across on each switch.
 * Callers set fields through the factories or setters before create(), which builds the widgets
 * and then wires the validator, if one was made, to report errors as annotations. Closing compares
 * the live text with the initial script and persists the auto-validate choice in the same settings
 * section that holds the dialog bounds.
 */
package io.toro.coder.gloop.ui.serviceviewer;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.gloop.core.gloovy.GloovyScriptTypeLookup;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.gloop.ui.modelviewer.GloopModelViewer;
import io.toro.coder.gloop.ui.modelviewer.GloopModelViewerToolBar;
import io.toro.coder.gloop.ui.serviceviewer.validation.gloovy.GloovyScriptValidationStatus;
import io.toro.coder.gloop.ui.serviceviewer.validation.gloovy.GloovyScriptValidator;
import io.toro.coder.gloop.ui.serviceviewer.validation.gloovy.GloovyScriptValidator.ValidationMode;
import io.toro.coder.gloop.ui.serviceviewer.validation.gloovy.impl.RemoteGloovyScriptValidator;
import io.toro.coder.groovy.ui.viewer.GroovyScriptViewer;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.http.CoderHttpService;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.SourceViewerFactory;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.CompositeBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.ui.util.DialogUtil;
import io.toro.coder.ui.util.DocumentListener;
import io.toro.coder.ui.util.GridUtil;
import io.toro.coder.ui.util.ISelectionListener;
import io.toro.gloop.resolver.GloopResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationPresentation;
import org.eclipse.jface.text.source.ImageUtilities;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class EditGroovyScriptDialog extends Dialog {
	/**
	 * Key under which the context model is stored both as a source viewer property and as shell
	 * data.
	 */
	public static final String KEY_CONTEXT_MODEL = "contextModel";
	/**
	 * Key under which the active object selection is stored as a viewer property and as shell
	 * data.
	 */
	public static final String KEY_ACTIVE_MODEL_SELECTION = "activeObjectSelection";

	/**
	 * Settings section name, also used as the prefix of the auto-validate key.
	 */
	private static final String ID_EDIT_GLOOVY_SCRIPT_DIALOG = 
			new StringBuilder("io.toro.coder.gloop.ui.")
			.append(EditGroovyScriptDialog.class.getSimpleName())
			.toString();
	/**
	 * Boolean key inside that section; the suffix follows the prefix directly with no separator.
	 */
	private static final String SETTINGS_AUTO_VALIDATE = 
			new StringBuilder().append(ID_EDIT_GLOOVY_SCRIPT_DIALOG).append("autoValidateGloovyScript").toString(); 

	private GloopResolver gloopResolver;
	/**
	 * Text the dialog opened with; setInitialScript keeps it non-null, and close() compares the
	 * live document against it to detect unsaved changes.
	 */
	protected String initialScript;
	/**
	 * Chooses the live document; before the widgets exist it only records the mode, afterwards
	 * setEvaluate also swaps documents.
	 */
	protected boolean evaluate;
	/**
	 * Document owned by the source viewer, obtained in createExpressionViewer and null until then.
	 */
	private IDocument groovyDocument;
	/**
	 * Plain document used when not evaluating; content assist, reconciling and annotations are
	 * switched off while it is live.
	 */
	protected IDocument textDocument;
	private GloopModelObservable context;
	private GloopObjectObservable<?> activeObjectSelection;
	private boolean showEvaluate;
	private boolean showEnabled = false;
	private boolean enabled = true;
	private String title;
	private Image icon;
	private GroovyScriptViewer sourceViewer;
	private GloopModelViewer modelViewer;
	private SashForm sashForm;
	/**
	 * Null when makeGloovyScriptValidator finds no matching instance, in which case create() and
	 * createButtons skip all validation wiring.
	 */
	private GloovyScriptValidator gloovyValidator;
	private IAnnotationModel annotationModel;
	/**
	 * Holds only the annotations this dialog added, so clearAnnotations removes them without
	 * touching others in the model.
	 */
	private List<Annotation> annotations;

	public EditGroovyScriptDialog(Shell parentShell, GloopResolver gloopResolver) {
		super(parentShell);
		this.gloopResolver = gloopResolver;
		initialScript = "";
		// The validator is chosen once here; setGloovyValidator can replace it, but only a
		// validator present when create() runs gets wired to the document.
		gloovyValidator = makeGloovyScriptValidator(gloopResolver);
		annotations = new ArrayList<>();
	}
	
	/**
	 * Keeps the evaluate toggle visible by delegating with editableEvaluate set to true.
	 */
	public static EditGroovyScriptDialog makeEditExpression(Shell parentShell, GloopResolver gloopResolver,
			boolean evaluate, String expression, GloopModelObservable context, String stepType, int lineNumber) {
		return makeEditExpression(parentShell, gloopResolver, evaluate, expression, context, stepType, lineNumber, true);
	}
	
	public static EditGroovyScriptDialog makeEditExpression(Shell parentShell, GloopResolver gloopResolver,
			boolean evaluate, String expression, GloopModelObservable context, String stepType, int lineNumber, boolean editableEvaluate) {
		EditGroovyScriptDialog dlg = new EditGroovyScriptDialog(parentShell, gloopResolver);
		dlg.setContext(context);
		dlg.setEvaluate(evaluate);
		dlg.setInitialScript(expression);
		dlg.setShowEvaluate(editableEvaluate);
		// A blank step type leaves the icon null, so createButtonBar builds the plain button bar.
		if (StringUtils.isNotBlank(stepType))
			dlg.setIcon(GloopUIPlugin.getStepTypeImage(stepType));
		// A step number appears in the title only with a context and a line number other than -1;
		// a context with 7 gives "Edit Expression at step 7", a null context gives "Edit
		// Expression".
		if (context != null && lineNumber != -1)
			dlg.setTitle(new StringBuilder("Edit Expression at step ").append(lineNumber).toString());
		else
			dlg.setTitle("Edit Expression");
		return dlg;
	}
	
	/**
	 * Always evaluates and hides the evaluate toggle, so the text is treated as Gloovy from the
	 * start; the title always includes lineNumber.
	 */
	public static EditGroovyScriptDialog makeEditGloovyScriptDialog(Shell parentShell, GloopResolver gloopResolver,
			String script, GloopModelObservable context, int lineNumber) {
		EditGroovyScriptDialog dlg = new EditGroovyScriptDialog(parentShell, gloopResolver);
		dlg.setContext(context);
		dlg.setEvaluate(true);
		dlg.setInitialScript(script);
		dlg.setShowEvaluate(false);
		dlg.setTitle(new StringBuilder("Edit Gloovy Script at step ").append(lineNumber).toString());
		dlg.setIcon(GloopUIPlugin.getStepTypeImage("gloovy"));
		return dlg;
	}

	@Override
	public final void create() {
		// super.create() builds the shell and every widget, so sourceViewer and groovyDocument
		// exist from here on; calling setEvaluate again now actually swaps in the text document
		// when not evaluating, which the earlier setter call could not do.
		super.create();
		setEvaluate(evaluate);
		if (gloovyValidator != null) {
			// Any edit drops the current error annotations, so stale markers disappear until the
			// next validation result arrives.
			groovyDocument.addDocumentListener((DocumentListener)e -> {
				clearAnnotations();
			});
			gloovyValidator.setDocument(groovyDocument);
			gloovyValidator.addValidationListener(this::handleGloovyValidation);
			// The mode comes from the persisted setting, which is true on first use; validate()
			// then runs an initial check of the opening text.
			gloovyValidator.setValidationMode(getAutoValidationSetting() ? ValidationMode.AUTO : ValidationMode.MANUAL );
			gloovyValidator.validate();
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = createParentDialogArea(parent);

		GridLayoutFactory.fillDefaults().margins(0, 0).numColumns(2).applyTo(composite);

		createExpressionViewer(composite);

		createButtons(composite);

		return composite;
	}

	@Override
	public boolean close() {
		// Only a non-OK close with text that differs from initialScript asks; answering no returns
		// false and keeps the dialog open. For example, Cancel after typing one character prompts,
		// while OK never does.
		if (getReturnCode() != OK && 
				!Objects.equals(initialScript, getDocument().get()) && 
				!MessageDialog.openQuestion(getShell(), 
						"Unsaved Changes", 
						"There are unsaved changes, are you sure you want to cancel?"))
			return false;
		// Annotations are removed before the viewer is disposed, while clearAnnotations can still
		// reach its widget.
		clearAnnotations();
		sourceViewer.dispose();
		// The auto-validate choice is stored in the same section as the bounds, so it carries over
		// to the next dialog.
		IDialogSettings settings = getDialogBoundsSettings();
		if (gloovyValidator != null)
			settings.put(SETTINGS_AUTO_VALIDATE, gloovyValidator.getValidationMode() == ValidationMode.AUTO);
		return super.close();
	}
	
	protected Composite createParentDialogArea(Composite parent) {
		return (Composite)super.createDialogArea(parent);
	}

	protected Composite createExpressionViewer(Composite parent) {
		sashForm = new SashForm(parent, SWT.HORIZONTAL);
		GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(sashForm);
		// Both documents start with initialScript, so either can become live without losing the
		// text.
		textDocument = new Document(initialScript);

		// The project may be null when the resolver does not name an existing workspace project.
		sourceViewer = GroovyScriptViewer.make(sashForm, SWT.V_SCROLL | SWT.H_SCROLL, true, true, true, getProject(), "script");
		groovyDocument = sourceViewer.getDocument();
		// The viewer starts on groovyDocument; create() swaps to textDocument afterwards if not
		// evaluating.
		groovyDocument.set(initialScript);
		annotationModel = sourceViewer.getAnnotationModel();
		SourceViewerFactory.supportUndo(sourceViewer);
		SourceViewerFactory.addBasicSourceViewerActions(sourceViewer);
		
		Composite modelViewerComposite = (Composite)CompositeBuilder.newComposite(sashForm)
				.layout(GridLayoutFactory.fillDefaults().spacing(0, 0).create())
				.build();
		GloopModelViewerToolBar toolBar = new GloopModelViewerToolBar(modelViewerComposite, 56);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(toolBar);
		modelViewer = new GloopModelViewer(modelViewerComposite, gloopResolver, 4104);
		modelViewer.setGloopModel(context);
		// Double-clicking a tree node inserts its path at the caret in the editor.
		modelViewer.getViewer().addDoubleClickListener((DoubleClickEvent e) -> {
			IStructuredSelection selection = modelViewer.getStructuredSelection();
			handleObjectDoubleClick(selection);
		});
		GridDataFactory.fillDefaults().grab(true, true).applyTo(modelViewer);
		modelViewer.setToolBar(toolBar);
		// MOD1+C on the tree copies the selected node's path to the clipboard as text.
		modelViewer.getTree().addKeyListener(KeyListener.keyPressedAdapter((KeyEvent e) -> {
			if ((e.stateMask & SWT.MOD1) != 0 && e.keyCode == 'c')
				copySelectionPath();
		}));

		// Without a context model the model viewer gets no space
		if (context == null)
			sashForm.setWeights(new int[] { 100, 0 });
		else
			sashForm.setWeights(new int[] { 70, 30 });
		
		sourceViewer.getTextWidget().setFocus();
		
		// Exposes the context to code holding the viewer or the shell, and hands its object to
		// GloovyScriptTypeLookup through a static call.
		if (context != null) {
			sourceViewer.putProperty(KEY_CONTEXT_MODEL, context);
			getShell().setData(KEY_CONTEXT_MODEL, context);
			GloovyScriptTypeLookup.setActiveContextModel(context.getGloopObject());
		}
		if (activeObjectSelection != null) {
			sourceViewer.putProperty(KEY_ACTIVE_MODEL_SELECTION, activeObjectSelection);
			getShell().setData(KEY_ACTIVE_MODEL_SELECTION, activeObjectSelection);
		}
		
		return sashForm;
	}

	protected void createButtons(Composite parent) {
		Composite buttonsComposite = new Composite(parent, SWT.NONE);
		GridDataFactory.swtDefaults().span(2, 1).indent(10, 0).applyTo(buttonsComposite);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(buttonsComposite);
		Composite evaluateComposite = new Composite(buttonsComposite, SWT.NONE);
		GridDataFactory.swtDefaults().applyTo(evaluateComposite);
		GridLayoutFactory.fillDefaults().numColumns(4).applyTo(evaluateComposite);
		Composite validationComposite = new Composite(buttonsComposite, SWT.NONE);
		GridDataFactory.swtDefaults().applyTo(validationComposite);
		GridLayoutFactory.fillDefaults().numColumns(3).applyTo(validationComposite);
		// The validation controls take no layout space while not evaluating.
		GridUtil.setExcluded(validationComposite, !evaluate);
		// Only when the evaluate toggle is shown does this shortcut exist; MOD1+E requires MOD2 to
		// be up so it does not clash with MOD1+MOD2+E for the Enabled toggle.
		if (showEvaluate) {
			LabelBuilder.newLabel(evaluateComposite, String.format("Evaluate (%s):", KeyStroke.getInstance(SWT.MOD1, 'E').format()))
				.layoutData(GridDataFactory.swtDefaults().create())
				.build();
			Button evaluateButton = (Button) ButtonBuilder.newButton(evaluateComposite, SWT.CHECK)
				.selected(evaluate)
				.selectionListener((ISelectionListener) e -> {
					setEvaluate(((Button)e.widget).getSelection());
					GridUtil.setExcluded(validationComposite, !evaluate);
					parent.layout();
				})
				.layoutData(GridDataFactory.swtDefaults().create())
				.build();
			KeyListener keyPressedListener = KeyListener.keyPressedAdapter((KeyEvent e) -> {
				if ((e.stateMask & SWT.MOD1) != 0 && (e.stateMask & SWT.MOD2) == 0 && e.keyCode == 'e') {
					// setSelection on an SWT button sends no selection event, so the shortcut
					// flips the checkbox and calls setEvaluate itself.
					evaluateButton.setSelection(!evaluateButton.getSelection());
					setEvaluate(!evaluate);
					GridUtil.setExcluded(validationComposite, !evaluate);
					parent.layout();
				}
			});
			// Listening on both the text and the tree makes the shortcut work whichever one has
			// focus.
			sourceViewer.getTextWidget().addKeyListener(keyPressedListener);
			modelViewer.getTree().addKeyListener(keyPressedListener);
		}

		if (showEnabled) {
			createEnabledButton(evaluateComposite);
		}

		// Validation controls appear only with a validator and when evaluation is on or can be
		// turned on; with both flags false they are never built.
		if (gloovyValidator != null && (showEvaluate || evaluate)) {
			LabelBuilder.newLabel(validationComposite, String.format("Auto Validate Script (%s):", KeyStroke.getInstance(SWT.MOD1 | SWT.MOD2, 'A').format()))
				.toolTipText("Automatically validates the Gloovy script when modified")
				.layoutData(GridDataFactory.swtDefaults().create())
				.build();
			Button autoValidateBtn = (Button) ButtonBuilder.newButton(validationComposite, SWT.CHECK)
					.selected(getAutoValidationSetting())
					.selectionListener((ISelectionListener) e -> {
						if (gloovyValidator == null)
							return;
						if (((Button)e.widget).getSelection())
							gloovyValidator.setValidationMode(ValidationMode.AUTO);
						else
							gloovyValidator.setValidationMode(ValidationMode.MANUAL);
					})
					.build();
			
			ToolBar toolBar = new ToolBar(validationComposite, SWT.FLAT);
			CoderStyleUtil.styleFlatButton(toolBar);
			ToolItem validateItem = new ToolItem(toolBar, SWT.PUSH);
			validateItem.setToolTipText("Validate Script");
			validateItem.setImage(CoderUIPlugin.getImageWithOverlay(Images.REFRESH, Images.WARNING_OVERLAY, 
					IDecoration.BOTTOM_RIGHT));
			// Runs the validator on demand, which is how checks happen while the mode is manual.
			validateItem.addSelectionListener((ISelectionListener)e -> {
				gloovyValidator.validate();
			});
			
			KeyListener keyPressedListener = KeyListener.keyPressedAdapter((KeyEvent e) -> {
				// MOD1+MOD2+A flips the checkbox and applies the matching mode directly, since
				// setSelection fires no event.
				if ((e.stateMask & SWT.MOD1) != 0 && (e.stateMask & SWT.MOD2) != 0 && e.keyCode == 'a') {
					autoValidateBtn.setSelection(!autoValidateBtn.getSelection());
					if (autoValidateBtn.getSelection())
						gloovyValidator.setValidationMode(ValidationMode.AUTO);
					else
						gloovyValidator.setValidationMode(ValidationMode.MANUAL);
				}
			});
			sourceViewer.getTextWidget().addKeyListener(keyPressedListener);
			modelViewer.getTree().addKeyListener(keyPressedListener);
		}
	}

	private void createEnabledButton(Composite evaluateComposite) {
		LabelBuilder.newLabel(evaluateComposite, String.format("Enabled (%s):", KeyStroke.getInstance(SWT.MOD2 | SWT.MOD1, 'E').format()))
			.layoutData(GridDataFactory.swtDefaults().create())
			.build();
		Button enabledButton = (Button) ButtonBuilder.newButton(evaluateComposite, SWT.CHECK)
			.selected(enabled)
			.selectionListener((ISelectionListener) e -> {
				setEnabled(((Button)e.widget).getSelection());
			})
			.layoutData(GridDataFactory.swtDefaults().create())
			.build();
		KeyListener keyPressedListener = KeyListener.keyPressedAdapter((KeyEvent e) -> {
			// Same pattern for Enabled; the flag is only stored here for callers to read through
			// isEnabled.
			if ((e.stateMask & SWT.MOD1) != 0 && (e.stateMask & SWT.MOD2) != 0 && e.keyCode == 'e') {
				enabledButton.setSelection(!enabledButton.getSelection());
				setEnabled(!enabled);
			}
		});
		sourceViewer.getTextWidget().addKeyListener(keyPressedListener);
		modelViewer.getTree().addKeyListener(keyPressedListener);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		// With an icon, the icon label sits in a left column that grabs extra width and the
		// standard buttons go in the right column.
		if (icon != null) {
			Composite composite = new Composite(parent, SWT.NONE);
			GridLayoutFactory.fillDefaults().numColumns(2).applyTo(composite);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(composite);				
			LabelBuilder.newLabel(composite)
				.image(icon)
				.layoutData(GridDataFactory.swtDefaults().indent(10, 0).grab(true, false).align(SWT.BEGINNING, SWT.CENTER).create());
			super.createButtonBar(composite);
			return composite;
		}
		return super.createButtonBar(parent);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button; its label comes from DialogUtil.
		createButton(parent, IDialogConstants.OK_ID, DialogUtil.getOkMod1ReturnButtonLabel(), true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	/**
	 * Overrides the JFace hook for persisting dialog bounds. The first call creates the section
	 * with a 500 by 300 size and auto-validate on; later calls reuse the stored values.
	 */
	protected IDialogSettings getDialogBoundsSettings() {
		IDialogSettings settings = GloopUIPlugin.getInstance().getDialogSettings().getSection(ID_EDIT_GLOOVY_SCRIPT_DIALOG);
		if (settings == null) {
			settings = GloopUIPlugin.getInstance().getDialogSettings().addNewSection(ID_EDIT_GLOOVY_SCRIPT_DIALOG);
			settings.put("DIALOG_WIDTH", 500);
			settings.put("DIALOG_HEIGHT", 300);
			settings.put(SETTINGS_AUTO_VALIDATE, true);
		}
		return settings;
	}

	/**
	 * Returns whichever document is live under the evaluate flag; before createExpressionViewer
	 * runs, both are null.
	 */
	protected IDocument getDocument() {
		if (evaluate)
			return groovyDocument;
		else
			return textDocument;
	}

	/**
	 * When evaluating but groovyDocument is still null, the text falls through to textDocument;
	 * with both null nothing is set.
	 */
	protected void setDocument(String content) {
		if (evaluate && groovyDocument != null)
			groovyDocument.set(content);
		else if (textDocument != null)
			textDocument.set(content);
	}

	public boolean isEvaluate() {
		return evaluate;
	}

	/**
	 * Before the viewer exists, or after it is disposed, only the flag changes. Otherwise the text
	 * is copied into the document being activated, the viewer is pointed at it, and the prior
	 * selection is restored so the caret does not jump.
	 */
	public void setEvaluate(boolean evaluate) {
		this.evaluate = evaluate;
		if (sourceViewer != null && !sourceViewer.getControl().isDisposed()) {
			ISelection selection = sourceViewer.getSelection();
			if (evaluate) {
				// Evaluate mode reattaches the annotation model, enables reconciling and content
				// assist, and revalidates the text.
				groovyDocument.set(textDocument.get());
				sourceViewer.setDocument(groovyDocument, annotationModel);
				sourceViewer.setSemanticReconcilerEnabled(true);
				sourceViewer.getContentAssistant().install(sourceViewer);
				forceGloovyValidation();
			} else {
				// Content assist is uninstalled before the swap and annotations are cleared, since
				// plain text is not validated.
				textDocument.set(groovyDocument.get());
				sourceViewer.getContentAssistant().uninstall();
				sourceViewer.setDocument(textDocument);
				sourceViewer.setSemanticReconcilerEnabled(false);
				clearAnnotations();
			}
			sourceViewer.setSelection(selection);
		}
	}

	public void setInitialScript(String initialScript) {
		// Null becomes an empty string so the unsaved-changes check in close() compares two
		// strings.
		this.initialScript = initialScript == null ? "" : initialScript;
	}

	public void setGloovyValidator(GloovyScriptValidator gloovyValidator) {
		this.gloovyValidator = gloovyValidator;
	}

	public void setContext(GloopModelObservable model) {
		this.context = model;
	}

	public void setActiveObjectSelection(GloopObjectObservable<?> activeObjectSelection) {
		this.activeObjectSelection = activeObjectSelection;
	}
	
	/**
	 * Same choice as getDocument; both documents are null until the widgets are created, so this
	 * needs create() to have run.
	 */
	public String getScript() {
		if (evaluate)
			return groovyDocument.get();
		else
			return textDocument.get();
	}
	
	public void setShowEvaluate(boolean showEvaluate) {
		this.showEvaluate = showEvaluate;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setIcon(Image icon) {
		this.icon = icon;
	}
	
	public void setShowEnabled(boolean showEnabled) {
		this.showEnabled = showEnabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Inserts into the viewer's current document, so it works in both modes, then moves the caret
	 * past the text. For example, caret 5 and path "a.b" leave the caret at 8. A bad offset leaves
	 * the text unchanged.
	 */
	private void handleObjectDoubleClick(IStructuredSelection selection) {
		if (selection.isEmpty())
			return;
		GloopObjectObservable<?> object = (GloopObjectObservable<?>) selection.getFirstElement();
		try {
			// A node without a parent passes true to getPath.
			String path = object.getPath(object.getParent() == null);
			int offset = sourceViewer.getTextWidget().getCaretOffset();
			sourceViewer.getDocument().replace(offset, 0, path);
			sourceViewer.getTextWidget().setCaretOffset(offset + path.length());
			sourceViewer.getTextWidget().setFocus();
		} catch (BadLocationException e) {
		}
	}
	
	/**
	 * An empty selection yields null and returns early; the clipboard is disposed right after use
	 * to free its native resource.
	 */
	private void copySelectionPath() {
		GloopObjectObservable<?> object = (GloopObjectObservable<?>) modelViewer.getStructuredSelection().getFirstElement();
		if (object == null)
			return;
		String path = object.getPath(object.getParent() == null);
		Clipboard clipboard = new Clipboard(getShell().getDisplay());
        clipboard.setContents(new Object[] { path }, new Transfer[] { TextTransfer.getInstance() });
        clipboard.dispose();
	}
	
	/**
	 * Drops stale markers and revalidates; with no validator it only clears.
	 */
	private void forceGloovyValidation() {
		clearAnnotations();
		
		if (gloovyValidator != null)
			gloovyValidator.validate();
	}
	
	/**
	 * Skips when the viewer or its widget is missing or disposed, leaving the list untouched for a
	 * later call.
	 */
	private void clearAnnotations() {
		if (annotationModel == null || sourceViewer == null || sourceViewer.getTextWidget() == null || 
				sourceViewer.getTextWidget().isDisposed())
			return;
		annotations.forEach(annotationModel::removeAnnotation);
		annotations.clear();
	}
	
	private void handleGloovyValidation(List<GloovyScriptValidationStatus> statuses) {
		if (annotationModel == null || sourceViewer == null || sourceViewer.getTextWidget() == null || 
				sourceViewer.getTextWidget().isDisposed())
			return;

		getShell().getDisplay().syncExec(() -> {
			clearAnnotations();
			if (evaluate)
				statuses.forEach(status -> {
					try {
						int offset = groovyDocument.getLineOffset(status.getLineNumber() - 1) +
								status.getStartCol() - 1;
						int length = status.getEndCol() - status.getStartCol();
						GloovyErrorAnnotation annotation = new GloovyErrorAnnotation(status.getMessage());
						annotationModel.addAnnotation(annotation, new Position(offset, length));
						annotations.add(annotation);
					} catch (BadLocationException e) {
					}
				});
		});
	}
	
	/**
	 * Returns a remote validator only for a CoderGloopResolver whose root is non-blank and names a
	 * known IntegrateInstance; in every other case it returns null, which turns off validation.
	 */
	public GloovyScriptValidator makeGloovyScriptValidator(GloopResolver gloopResolver) {
		if (gloopResolver instanceof CoderGloopResolver) {
			CoderGloopResolver coderGloopResolver = (CoderGloopResolver) gloopResolver;
			if (StringUtils.isNotBlank(coderGloopResolver.getRoot())) {
				IntegrateInstanceStore instanceStore = CoderServiceUtil.getBundleService(IntegrateInstanceStore.class);
				IntegrateInstance integrateInstance = instanceStore.getInstanceByName(coderGloopResolver.getRoot())
						.orElse(null);
				if (integrateInstance != null) {
					RemoteGloovyScriptValidator gloovyValidator = 
							new RemoteGloovyScriptValidator(CoderServiceUtil.getBundleService(CoderHttpService.class),
									integrateInstance, coderGloopResolver.getIntegratePackageName());
					return gloovyValidator;
				}
			}
		}
		return null;
	}
	
	/**
	 * Reads the persisted flag; the section defaults make it true on first use.
	 */
	private boolean getAutoValidationSetting() {
		IDialogSettings settings = getDialogBoundsSettings();
		return settings.getBoolean(SETTINGS_AUTO_VALIDATE);
	}
	
	/**
	 * The resolver's root is taken as a workspace project name; the result is null when the
	 * resolver is another type or no such project exists.
	 */
	private IProject getProject() {
		if (gloopResolver instanceof CoderGloopResolver) {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(
					((CoderGloopResolver)gloopResolver).getRoot());
			if (project.exists())
				return project;
		}
		return null;
	}
	
	/**
	 * Error marker using the JDT error annotation type, not persistent. It paints the shared error
	 * image centered at the top of its ruler area on layer 0, beneath annotations on higher
	 * layers.
	 */
	private class GloovyErrorAnnotation extends Annotation implements IAnnotationPresentation {
		
		public GloovyErrorAnnotation(String text) {
			super("org.eclipse.jdt.ui.error", false, text);
		}

		@Override
		public int getLayer() {
			return 0;
		}
		
		@Override
		public void paint(GC gc, Canvas canvas, Rectangle r) {
			ImageUtilities.drawImage(CoderUIPlugin.getImage(Images.ERROR), gc, canvas, r,
				SWT.CENTER, SWT.TOP);
		}
	}
}
