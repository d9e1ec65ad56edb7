/*
 * Dialog for editing a step's Groovy expression that can instead offer a fixed list of choices,
 * and also takes a priority number. Its body stacks two panels: the expression viewer built by the
 * parent dialog, and a choice list. The choice list is shown only when evaluation is off and
 * choices were set. setChoices, setAllowOtherValues and setShowPriority are read while the dialog
 * area is built, so they must be called before it opens; setEvaluate can still switch panels
 * afterwards. A chosen or typed choice is written into the parent's document, and the spinner's
 * value is kept for getPriority.
 */
package io.toro.coder.gloop.ui.mapper;

import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.ui.serviceviewer.EditGroovyScriptDialog;
import io.toro.coder.ui.control.UpDownFocusKeyListener;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;
import io.toro.coder.ui.util.GridUtil;
import io.toro.gloop.resolver.GloopResolver;

import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class SetStepExpressionDialog extends EditGroovyScriptDialog {

	private StackLayout stackLayout;
	private Composite expressionComposite;
	/**
	 * Preset before opening to seed the spinner; the spinner then writes every change back here.
	 */
	private int priority;
	private Composite choicesViewerComposite;
	private List<String> choices;
	private boolean allowOtherValue;

	private boolean showPriority = true;

	public SetStepExpressionDialog(Shell parentShell, GloopResolver gloopResolver, boolean evaluate, String script, GloopModelObservable inputModel, String gloopObjectPath) {
		super(parentShell, gloopResolver);
		setEvaluate(evaluate);
		setInitialScript(script);
		setContext(inputModel);
		setShowEvaluate(true);
		setTitle("Set Expression at " + gloopObjectPath);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = createParentDialogArea(parent);
		// Two columns: the stacked panels span both, and the priority label and spinner share one
		// row.
		GridLayoutFactory.fillDefaults().margins(0, 0).numColumns(2).applyTo(composite);

		Composite stackComposite = new Composite(composite, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(stackComposite);
		stackComposite.setLayout(stackLayout = new StackLayout());

		expressionComposite = createExpressionViewer(stackComposite);

		choicesViewerComposite = createChoicesViewer(stackComposite);

		// evaluate is inherited; for example, evaluate false with choices ["A","B"] shows the
		// list, while evaluate true shows the expression viewer even when choices exist.
		if (evaluate || choices == null) {
			stackLayout.topControl = expressionComposite;
		} else {
			stackLayout.topControl = choicesViewerComposite;
		}

		createButtons(composite);

		Label priorityLbl = (Label) LabelBuilder.newLabel(composite, "Priority:")
			.toolTipText("This field is used to prioritise map lines and set steps.\nA line/set with a lower number is executed before others with higher numbers")
			.layoutData(GridDataFactory.swtDefaults().indent(10, 0).create())
			.build();
		
		Spinner prioritySp = new Spinner(composite, SWT.BORDER);
		prioritySp.setSelection(priority);
		// Both typed edits and default selection update priority, so the value is current
		// whichever way the user changes it.
		prioritySp.addModifyListener(e -> setPriority(prioritySp.getSelection()));
		prioritySp.addSelectionListener(SelectionListener.widgetDefaultSelectedAdapter(
				e -> setPriority(prioritySp.getSelection())));
		GridDataFactory.swtDefaults().applyTo(prioritySp);

		if (!showPriority) {
			GridUtil.exclude(priorityLbl);
			GridUtil.exclude(prioritySp);
		}
		return composite;
	}

	protected Composite createChoicesViewer(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults()
			.margins(10, 10)
			.applyTo(composite);

		LabelBuilder.newLabel(composite, "Choices:")
			.layoutData(GridDataFactory.fillDefaults().create())
			.build();

		// The field starts with the initial script, and every edit is copied into the document, so
		// a typed value becomes the result.
		Text choicesTxt = (Text) TextBuilder.newText(composite, SWT.BORDER, initialScript)
			.modifyListener(e -> getDocument().set(((Text)e.widget).getText()))
			.layoutData(GridDataFactory.fillDefaults().grab(true, false).create())
			.build();

		// Without allowOtherValue the text field is excluded from the layout, leaving only the
		// list to choose from.
		if (!allowOtherValue) {
			GridUtil.exclude(choicesTxt);
		}

		ListViewer listViewer = new ListViewer(composite, SWT.SINGLE | SWT.BORDER);
		listViewer.setLabelProvider(new LabelProvider());
		listViewer.setContentProvider(ArrayContentProvider.getInstance());

		choicesTxt.addKeyListener(new UpDownFocusKeyListener(listViewer.getControl()));

		if (choices != null) {
			listViewer.setInput(choices);
		}

		// Preselects the initial script so an existing value appears chosen.
		listViewer.setSelection(new StructuredSelection(initialScript));
		listViewer.addSelectionChangedListener(e -> {
			String selection = (String)listViewer.getStructuredSelection().getFirstElement();
			// A cleared selection yields null and keeps the previous value; a real selection
			// updates both the text field and the document.
			if (selection != null) {
				choicesTxt.setText(selection);
				setDocument(selection);
			}
		});

		GridDataFactory.fillDefaults().grab(true, true).applyTo(listViewer.getList());
		return composite;
	}

	@Override
	public void setEvaluate(boolean evaluate) {
		super.setEvaluate(evaluate);
		// stackLayout is null until the dialog area exists, so an earlier call only stores the
		// flag. A later call picks the panel again and re-lays out the parent so that the swap
		// becomes visible.
		if (stackLayout != null) {
			if (evaluate || choices == null) {
				stackLayout.topControl = expressionComposite;
			} else {
				stackLayout.topControl = choicesViewerComposite;
			}
			choicesViewerComposite.getParent().layout();
		}
	}

	public void setShowPriority(boolean showPriority) {
		this.showPriority = showPriority;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Read only when the choice viewer is built; setting choices after that does not refill the
	 * list.
	 */
	public void setChoices(List<String> choices) {
		this.choices = choices;
	}

	public void setAllowOtherValues(boolean allowOtherValue) {
		this.allowOtherValue = allowOtherValue;
	}
}
