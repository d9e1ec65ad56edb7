/*
 * A dialog that shows a Gloop model as a tree and lets the user pick one object from it. The
 * caller sets the validator, matcher filter, decorators, root selectability and Clear button
 * before opening. createDialogArea applies these to a GloopModelViewer. Every later selection
 * change goes through handleSelection, which stores the pick in selectedObject and re-runs the
 * validator to enable or disable OK and show or hide an error label. After close,
 * getSelectedObject and isNoneSelected report the result; Clear closes with OK and a null
 * selection.
 */
package io.toro.coder.gloop.ui.serviceviewer.property;

import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.gloop.ui.PaintLabelDecorator;
import io.toro.coder.gloop.ui.modelviewer.GloopModelViewer;
import io.toro.coder.gloop.ui.modelviewer.GloopModelViewerToolBar;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.gloop.resolver.GloopResolver;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

/**
 * Supports selecting a child object in the specified Gloop model.
 *
 */
public class GloopObjectSelectionDialog extends Dialog {
    /**
     * Key of the dialog-settings section that holds this dialog's remembered bounds.
     */
    public final static String ID_GLOOP_OBJECT_SELECTION_DIALOG = "io.toro.coder.gloop.ui.gloopObjectSelectionDialog";

    /**
     * Custom button ids, both above IDialogConstants.CLIENT_ID (1024), and routed by
     * buttonPressed.
     */
    public final static int CLEAR_ID = 1025;
    public final static int SELECT_ROOT_MODEL_ID = 1026;

    private String title;
    private String message;
    private GloopModelObservable model;
    private GloopObjectObservable<?> selectedObject;
    private GloopResolver gloopResolver;
    private ISelectionStatusValidator validator;
    private CLabel validationLbl;
    private Composite composite;
    /**
     * Given the model, returns the properties the tree should keep; when null no matcher is
     * installed.
     */
    private Function<GloopModelObservable, List<GloopPropertyObservable>> matcher;
    /**
     * A LinkedHashSet keeps decorators in the order added and ignores a decorator added twice.
     */
    private Set<PaintLabelDecorator> decorators;
    /**
     * When true, an empty tree selection picks the root model instead of null.
     */
    private boolean selectableRootModel;
    private boolean showClear = true;

    public GloopObjectSelectionDialog(
            Shell parentShell,
            String title,
            String message,
            GloopModelObservable model,
            GloopObjectObservable<?> selectedObject,
            GloopResolver gloopResolver) {

        super(parentShell);
        this.title = title;
        this.message = message;
        this.model = model;
        this.selectedObject = selectedObject;
        this.gloopResolver = gloopResolver;
        this.decorators = new LinkedHashSet<>();
    }

    /**
     * Picks an input array: the tree is filtered to GloopObjectObservable arrays, and
     * ArrayValidator disables OK for any non-array pick.
     */
    public static GloopObjectSelectionDialog makeSelectArrayInputDialog(
            Shell parentShell,
            GloopModelObservable model,
            GloopObjectObservable<?> selectedObject,
            GloopResolver gloopResolver) {

        GloopObjectSelectionDialog dlg =
                new GloopObjectSelectionDialog(
                        parentShell,
                        "Select Input Array",
                        "Select an array to use as input:",
                        model,
                        selectedObject,
                        gloopResolver);
        dlg.setValidator(new ArrayValidator());
        dlg.setMatcherFilter(m -> GloopUtil.findProperties(
                gloopResolver,
                m,
                true,
                p -> p instanceof GloopObjectObservable && ((GloopObjectObservable<?>)p).isArray()));
        return dlg;
    }

    /**
     * Same filter and validator as makeSelectArrayInputDialog; only the title and message differ.
     */
    public static GloopObjectSelectionDialog makeSelectArrayOutputDialog(
            Shell parentShell,
            GloopModelObservable model,
            GloopObjectObservable<?> selectedObject,
            GloopResolver gloopResolver) {

        GloopObjectSelectionDialog dlg =
                new GloopObjectSelectionDialog(
                        parentShell,
                        "Select Output Array",
                        "Select an array to use as output:",
                        model,
                        selectedObject,
                        gloopResolver);
        dlg.setValidator(new ArrayValidator());
        dlg.setMatcherFilter(m -> GloopUtil.findProperties(
                gloopResolver,
                m,
                true,
                p -> p instanceof GloopObjectObservable && ((GloopObjectObservable<?>)p).isArray()));
        return dlg;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        composite = (Composite)super.createDialogArea(parent);

        LabelBuilder
                .newLabel(composite, message)
                .layoutData(GridDataFactory.swtDefaults().create())
                .build();

        Composite viewerComposite = new Composite(composite, SWT.NONE);

        GridDataFactory
                .fillDefaults()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, true)
                .applyTo(viewerComposite);

        GridLayoutFactory
                .fillDefaults()
                .margins(0,0)
                .spacing(0,0)
                .applyTo(viewerComposite);

        GloopModelViewerToolBar toolBar = new GloopModelViewerToolBar(viewerComposite, 40);

        GridDataFactory
                .fillDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .applyTo(toolBar);

        GloopModelViewer modelViewer = new GloopModelViewer(viewerComposite, gloopResolver, 8196);

        GridDataFactory
                .fillDefaults()
                .align(SWT.FILL, SWT.FILL)
                .grab(true, true)
                .applyTo(modelViewer);

        modelViewer.setToolBar(toolBar);

        // Double-click confirms only while OK is enabled, so it cannot bypass the validator.
        modelViewer.getViewer().addDoubleClickListener(e -> {
            if (getButton(IDialogConstants.OK_ID) != null && getButton(IDialogConstants.OK_ID).isEnabled()) {
                okPressed();
            }
        });

        // GridDataFactory below gives this label GridData, which updateDialog casts and toggles
        // through exclude.
        validationLbl = new CLabel(composite, SWT.NONE);
        validationLbl.setImage(CoderUIPlugin.getImage(Images.ERROR_WARNING));

        GridDataFactory
                .fillDefaults()
                .align(SWT.FILL, SWT.CENTER)
                .applyTo(validationLbl);

        // Matcher and decorators are read only here, so setMatcherFilter and addDecorator take
        // effect only when called before the dialog area is built.
        if (matcher != null) {
            modelViewer.addMatcherFilter(matcher);
        }

        decorators.forEach(modelViewer::addGloopObjectDecorator);

        modelViewer.setGloopModel(model);
        modelViewer.applyMatchers();
        modelViewer.safeExpandAll();

        // The selection listener is added after this preselect, so it does not pass through
        // handleSelection. The initial state is validated in createButtonsForButtonBar instead.
        if (selectedObject != null) {
            modelViewer.select(new TreePath[] { new TreePath(GloopUtil.getPath(selectedObject, false)) });
        }

        modelViewer.getViewer().addSelectionChangedListener(e -> {
            handleSelection(e.getStructuredSelection());
        });

        modelViewer.getViewer().getTree().setFocus();

        return composite;
    }

    public void setMatcherFilter(Function<GloopModelObservable, List<GloopPropertyObservable>> matcher) {
        this.matcher = matcher;
    }

    public void addDecorator(PaintLabelDecorator decorator) {
        decorators.add(decorator);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);

        newShell.setText(title);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // JFace builds the button bar after the dialog area, so validationLbl and composite
        // already exist, and the OK button from super exists when validate runs.
        super.createButtonsForButtonBar(parent);

        if (showClear) {
            createButton(parent, CLEAR_ID, "Clear", false);
        }
        // Select Root is always offered, whatever selectableRootModel is set to.
        createButton(parent, SELECT_ROOT_MODEL_ID, "Select Root", false);

        validate();
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == CLEAR_ID) {
            clearPressed();

        } else if (buttonId == SELECT_ROOT_MODEL_ID) {
            // The root model is fed through handleSelection like a tree click, then confirmed at
            // once only if the validator leaves OK enabled.
            handleSelection(new StructuredSelection(model));

            if (getButton(IDialogConstants.OK_ID) != null && getButton(IDialogConstants.OK_ID).isEnabled()) {
                okPressed();
            }

        } else {
            super.buttonPressed(buttonId);
        }
    }

    /**
     * Closing with OK but a null selection lets callers tell a clear from a cancel: return code OK
     * with isNoneSelected true.
     */
    protected void clearPressed() {
        selectedObject = null;
        setReturnCode(OK);
        close();
    }

    @Override
    protected IDialogSettings getDialogBoundsSettings() {
        // The section is created on first use and seeded with a 400 by 300 size; later opens reuse
        // whatever the section holds.
        IDialogSettings settings = GloopUIPlugin
                .getInstance()
                .getDialogSettings()
                .getSection(ID_GLOOP_OBJECT_SELECTION_DIALOG);

        if (settings == null) {
            settings = GloopUIPlugin
                    .getInstance()
                    .getDialogSettings()
                    .addNewSection(ID_GLOOP_OBJECT_SELECTION_DIALOG);
            settings.put("DIALOG_WIDTH", 400);
            settings.put("DIALOG_HEIGHT", 300);
        }

        return settings;
    }

    /**
     * True after Clear, and also when nothing was preselected and no pick has been made.
     */
    public boolean isNoneSelected() {
        if (selectedObject == null) {
            return true;
        }
        return false;
    }

    public GloopObjectObservable<?> getSelectedObject() {
        return selectedObject;
    }

    public void setValidator(ISelectionStatusValidator validator) {
        this.validator = validator;
    }

    public boolean isSelectableRootModel() {
        return selectableRootModel;
    }

    public void setSelectableRootModel(boolean selectableRootModel) {
        this.selectableRootModel = selectableRootModel;
    }

    public void setShowClear(boolean showClear) {
        this.showClear = showClear;
    }

    /**
     * An empty selection yields the root model only when selectableRootModel is set, else null.
     * Otherwise the first selected element is taken, and the result is validated again either way.
     */
    private void handleSelection(IStructuredSelection selection) {
        if (selection.isEmpty()) {
            // Nothing selected: fall back to the root model if it's selectable
            if (selectableRootModel) {
                selectedObject = (GloopObjectObservable<?>)model;
            } else {
                selectedObject = null;
            }
        } else {
            selectedObject = (GloopObjectObservable<?>)selection.getFirstElement();
        }

        validate();
    }

    /**
     * With no validator the status stays null, which updateDialog treats as OK, so OK is always
     * enabled.
     */
    private void validate() {
        IStatus status = null;
        if (validator != null) {
            status = validator.validate(new Object[] { selectedObject });
        }

        updateDialog(status);
    }

    /**
     * On success the label is excluded from the grid so it takes no space; on error it shows the
     * message and OK is disabled. composite.layout applies the exclude change.
     */
    private void updateDialog(IStatus status) {
        if (status == null || status.isOK()) {
            validationLbl.setText(null);
            ((GridData) validationLbl.getLayoutData()).exclude = true;
            getButton(IDialogConstants.OK_ID).setEnabled(true);

        } else {
            validationLbl.setText(status.getMessage());
            getButton(IDialogConstants.OK_ID).setEnabled(false);
            ((GridData) validationLbl.getLayoutData()).exclude = false;
        }

        composite.layout();
    }

    /**
     * Only the first element is checked, and null passes, so an empty pick is allowed. A non-array
     * object gives an ERROR status with "Selection must be an array", which disables OK.
     */
    private static class ArrayValidator implements ISelectionStatusValidator {

        @Override
        public IStatus validate(Object[] selection) {
            Object object = selection[0];
            if (object == null || (object instanceof GloopObjectObservable && ((GloopObjectObservable<?>)object).isArray())) {
                return Status.OK_STATUS;
            }
            return new Status(IStatus.ERROR, "io.toro.coder.gloop.ui", "Selection must be an array");
        }
    }
}
