/*
 * Lets the user choose the language, Java or Groovy, of the generated code that invokes the chosen
 * service. createPage lays out a two-column grid with an explanatory label spanning both columns,
 * then a "Language:" label beside a single-select table listing every Type constant with its label
 * and icon. Each selection change is copied into selectedType, which getSelectedType hands back to
 * the wizard.
 */
package io.toro.coder.gloop.ui.wizard.codegen;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.CompositeBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.wizard.AbstractCoderWizardPage;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class NewInvokeServiceCodeWizardCodeTypePage extends AbstractCoderWizardPage {
    /**
     * Languages offered by the table; each constant carries the display text used by the label
     * provider.
     */
    public enum Type {
        JAVA("Java"),
        GROOVY("Groovy");

        private String label;

        Type(String title) {
            this.label = title;
        }

        public String label() {
            return label;
        }
    }

    /**
     * Starts as JAVA to match the table's initial selection, so getSelectedType returns JAVA even
     * if the user never touches the list or the page is never built.
     */
    private Type selectedType = Type.JAVA;

    public NewInvokeServiceCodeWizardCodeTypePage() {
        super("Code Type Page", "Generate Code", "Select the language of the code to be generated.");
    }

    @Override
    protected Composite createPage(Composite composite) {
        Composite parent = CompositeBuilder.newComposite(composite, SWT.NONE)
                .layout(GridLayoutFactory.fillDefaults().numColumns(2).create())
                .build();

        LabelBuilder.newLabel(parent)
                .text("The wizard will generate source code in the selected language that invokes the selected service.")
                .layoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(2, 1).create())
                .build();

        LabelBuilder.newLabel(parent)
                .text("Language:")
                .layoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).create())
                .build();

        // SWT.SINGLE keeps at most one row selected, so the listener's getFirstElement is the
        // whole choice.
        TableViewer sourceListViewer = new TableViewer(parent, SWT.BORDER | SWT.SINGLE);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).grab(true, false).applyTo(sourceListViewer.getTable());
        sourceListViewer.setContentProvider(ArrayContentProvider.getInstance());
        sourceListViewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                Type type = (Type) element;
                return type.label();
            }

            @Override
            public Image getImage(Object element) {
                switch ((Type) element) {
                    case JAVA:
                        return CoderUIPlugin.getImage(Images.JAVA);
                    case GROOVY:
                        return CoderUIPlugin.getImage(Images.GROOVY);
                    default:
                        // Reached only by a constant without a case above; such a row shows its
                        // text with no icon.
                        return null;
                }
            }
        });
        // Rows follow declaration order of the enum, so Java is listed first and Groovy second.
        sourceListViewer.setInput(Type.values());

        // The selection is set before the listener is added, so this initial choice does not pass
        // through the listener; the field default covers it.
        sourceListViewer.setSelection(new StructuredSelection(Type.JAVA));
        sourceListViewer.addSelectionChangedListener(e -> {this.selectedType = (Type) e.getStructuredSelection().getFirstElement();});

        return parent;
    }

    public Type getSelectedType() {
        return this.selectedType;
    }
}
