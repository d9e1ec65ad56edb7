/*
 * Collects a workspace location and a class name for a new file whose extension is fixed as
 * "groovy". createPage builds a three-column grid: a location field prefilled from the wizard's
 * selected folder, a Browse button that replaces it with the full path of a workspace resource
 * picked in a dialog, and a name field prefilled from the value given to setFileName. Every edit
 * to either field reruns validate, which also runs once after both fields exist, so the error
 * message always reflects the current inputs. The getters read the live text widgets, so they are
 * only usable after createPage has run.
 */
package io.toro.coder.gloop.ui.wizard.codegen;

import io.toro.coder.integrate.ui.resource.AbstractNewFileWizardPage;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.CompositeBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;
import io.toro.coder.ui.navigator.NavigatorUtil;
import io.toro.coder.ui.util.ISelectionListener;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class NewInvokeServiceCodeWizardNewFilePage extends AbstractNewFileWizardPage {
    private Text locationText;
    private Text nameText;
    /**
     * Read only while createPage builds the name field, so setFileName must be called before the
     * page is created; later calls do not change the shown text.
     */
    private String name ;

    protected NewInvokeServiceCodeWizardNewFilePage() {
        super("New File Page", "New Groovy Class File", "Select a location and classname");
    }

    @Override
    protected Composite createPage(Composite composite) {
        Composite parent = CompositeBuilder.newComposite(composite, SWT.NONE)
                .layout(GridLayoutFactory.fillDefaults().numColumns(3).create())
                .layoutData(GridDataFactory.fillDefaults().grab(true, true).create())
                .build();

        LabelBuilder.newLabel(parent, "Location:").build();
        locationText = TextBuilder.newText(parent)
                .text(getCoderWizard().getSelectedFolder()
                        .map(f -> f.getFullPath().toString())
                        .orElse(""))
                .modifyListener(e -> validate())
                .layoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create())
                .build();

        ButtonBuilder.newButton(parent, "Browse...")
                .selectionListener((ISelectionListener) e -> NavigatorUtil.browseWorkspace(getContainer().getShell())
                        .ifPresent(resource -> locationText.setText(resource.getFullPath().toString())))
                .build();


        LabelBuilder.newLabel(parent, "Name:").build();
        nameText = TextBuilder.newText(parent)
                .text(name != null ? name : "")
                .modifyListener(e -> validate())
                .layoutData(GridDataFactory.fillDefaults().span(2, 1).align(SWT.FILL, SWT.CENTER).grab(true, false).create())
                .build();


        // Runs after both fields are built because validate reads both; this sets the initial
        // error state, such as "Name cannot be blank" when no preset name was given.
        validate();

        return parent;
    }

    @Override
    public String getLocation() {
        // Returns the raw field text with no trimming, so surrounding spaces reach the caller.
        return locationText.getText();
    }

    @Override
    public String getFilename() {
        return nameText.getText();
    }

    @Override
    public String getFileExtension() {
        return "groovy";
    }

    @Override
    protected Text getLocationText() {
        return this.locationText;
    }

    @Override
    protected Text getNameText() {
        return this.nameText;
    }

    /**
     * Stores a preset class name; see the name field for when it takes effect.
     */
    public void setFileName(String name) {
        this.name = name;
    }

    /**
     * Checks run in order and the first failure wins: location blank, location not valid, name
     * blank. For example, location "/proj/code" that passes isValidLocation with an empty name
     * gives "Name cannot be blank". The message is cleared only when isValidateName returns true;
     * when it returns false, this method leaves the message as it was.
     */
    private void validate() {
        if (StringUtils.isBlank(locationText.getText())) {
            updateErrorMessage("Location cannot be blank");
        } else if (!isValidLocation(locationText.getText())) {
            updateErrorMessage("Not a valid location, must be inside a code folder");
        } else if (StringUtils.isBlank(nameText.getText())) {
            updateErrorMessage("Name cannot be blank");
        } else if (isValidateName(nameText.getText())) {
            updateErrorMessage(null);
        }
    }

}
