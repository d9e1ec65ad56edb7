/*
 * Binds the table to the current selection and keeps it in step with the model. A subclass
 * supplies the property source once in createControls, and setInput rebinds that same source to
 * each newly selected element, passing it the part's undo manager and resolver. setInput also
 * moves a "changed" listener to the new element. Each model change refreshes the table while
 * keeping its selection and, if a cell editor was active, its focus. createControls must run
 * before setInput, since setInput uses the table, source and listener it creates.
 */
package io.toro.coder.gloop.ui.property;

import io.toro.coder.core.databind.model.ModelPropertyChangeListener;
import io.toro.coder.core.databind.model.PropertyObservable;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.ui.control.tab.TabbedPropertySection;
import io.toro.gloop.resolver.GloopResolver;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * Property section that shows the selected element's properties in a table
 * below a title label.
 */
public abstract class AbstractPropertyGeneralSection<T extends PropertyObservable> extends AbstractPropertySection
        implements TabbedPropertySection {

    private T property;
    private GloopPropertySource<T> propertySource;
    /**
     * A single lambda kept in a field, so the same reference is used to add and to remove it.
     */
    private ModelPropertyChangeListener modelListener;

    private PropertyTable propertyTable;
    private CLabel titleLbl;

    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);

        Composite composite = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().spacing(0, 0).margins(0, 0).applyTo(composite);

        titleLbl = new CLabel(composite, SWT.NONE);
        titleLbl.setText("");
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(titleLbl);

        Composite tableComposite = new Composite(composite, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(tableComposite);
        TableColumnLayout tableLayout = new TableColumnLayout();
        tableComposite.setLayout(tableLayout);
        this.propertyTable = new PropertyTable(tableComposite);
        // TableColumnLayout sizes the table's columns and expects its composite to hold just the
        // table, which is why the table gets its own tableComposite.
        propertyTable.appyLayout(tableLayout);
        // Created once per section and reused for every selection that follows.
        propertySource = makePropertySource();
        propertyTable.setPropertySource(propertySource);
        // Every change event on the current element triggers refreshPropertyTable.
        modelListener = e -> refreshPropertyTable();

    }

    public List<Control> getFocusableControls() {
        return Collections.singletonList(this.propertyTable.getTable());
    }

    /**
     * Called once from createControls; the returned source is rebound through setSource on each
     * selection.
     */
    protected abstract GloopPropertySource<T> makePropertySource();

    protected abstract void setTitle(CLabel titleLbl, T element);

    @SuppressWarnings("unchecked")
    @Override
    public void setInput(IWorkbenchPart part, ISelection selection) {
        super.setInput(part, selection);

        if (selection instanceof IStructuredSelection) {
            Object object = ((IStructuredSelection) selection).getFirstElement();
            if (object instanceof PropertyObservable) {
                // Null when the part does not adapt to UndoManager; the source receives it either
                // way.
                UndoManager undoManager = part.getAdapter(UndoManager.class);
                propertySource.setUndoManager(undoManager);

                // The listener leaves the previous element before the field changes, so only the
                // current element drives refreshes.
                removeListener();
                property = (T) object;
                registerListener();
                setTitle(titleLbl, property);

                propertySource.setSource(property);
                // The part's GloopResolver adapter must be a CoderGloopResolver or null, because
                // it is cast before being handed to the source.
                propertySource.setGloopResolver((CoderGloopResolver) part.getAdapter(GloopResolver.class));

                // The refresh comes last, after the source and resolver are set, so the table
                // reads values from the new element.
                propertyTable.refresh();
            }
        }
    }

    @Override
    public void aboutToBeShown() {
        if (propertyTable != null && !propertyTable.getTable().isDisposed()) {
            propertyTable.getTable().setFocus();
        }
    }

    @Override
    public boolean shouldUseExtraSpace() {
        return true;
    }

    @Override
    public void dispose() {
        removeListener();
    }

    /**
     * Saves whether a cell editor was active and what was selected, refreshes, then restores both;
     * for example, committing an edit on row 3 keeps row 3 selected and focused.
     */
    private void refreshPropertyTable() {
        if (!propertyTable.getTable().isDisposed()) {
            boolean hadFocus = propertyTable.isCellEditorActive();
            ISelection oldSelection = propertyTable.getSelection();
            propertyTable.refresh();
            propertyTable.setSelection(oldSelection);
            if (hadFocus) {
                propertyTable.getTable().setFocus();
            }

            setTitle(titleLbl, property);
        }
    }

    /**
     * Called only from setInput after property has been set to an object that passed the
     * instanceof check, so it is never null here.
     */
    private void registerListener() {
        property.addPropertyChangeListener("changed", modelListener);
    }

    private void removeListener() {
        if (property != null) {
            property.removePropertyChangeListener("changed", modelListener);
        }
    }
}
