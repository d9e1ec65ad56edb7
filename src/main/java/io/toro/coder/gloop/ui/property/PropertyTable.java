/*
 * Shows an IPropertySource in a two-column table, with property names on the left and values on
 * the right. The rows are the source's descriptors, and values are read and written through the
 * source by descriptor id. Cell editors are created lazily and cached per id; each refetch of the
 * elements disposes and clears that cache. Enter starts editing the value of the selected row.
 * Delete, Backspace or the Reset menu item reset the selected properties.
 */
package io.toro.coder.gloop.ui.property;

import io.toro.coder.gloop.ui.property.celleditor.CellEditorListener;
import io.toro.coder.ui.util.ActionUtil;
import io.toro.coder.ui.util.listener.KeyPressedListener;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IToolTipProvider;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

public class PropertyTable extends TableViewer
{
	private TableViewerColumn nameCol;
	private TableViewerColumn valueCol;
	
	private IPropertySource propertySource;
	private IPropertyDescriptor[] descriptors;
	/**
	 * Editor cache keyed by descriptor id; it is filled in getCellEditor and emptied, with each
	 * editor disposed, in getElements.
	 */
	private Map<Object, CellEditor> cellEditors;
	
	public PropertyTable(Composite parent)
	{
		super(parent, SWT.FULL_SELECTION);
		
		createColumns();

		cellEditors = new HashMap<>();
		setupKeyBindinds();
		createMenu();
	}
	
	public void setPropertySource(IPropertySource propertySource)
	{
		// The field is assigned before setInput because setInput calls getElements, which reads
		// propertySource.
		this.propertySource = propertySource;
		this.setInput(propertySource);
	}
	
	public void appyLayout(TableColumnLayout layout)
	{
		// Equal weights give each column half of the table width.
		layout.setColumnData(nameCol.getColumn(), new ColumnWeightData(50));
		layout.setColumnData(valueCol.getColumn(), new ColumnWeightData(50));
	}

	private void createColumns()
	{
		setContentProvider(new PropertyContentProvider());
		
		nameCol = new TableViewerColumn(this, SWT.NONE);
		nameCol.getColumn().setText("Property");
		nameCol.setLabelProvider(new PropertyNameLabelProvider());
	    // Enables the tooltips that PropertyNameLabelProvider supplies for the name column.
	    ColumnViewerToolTipSupport.enableFor(nameCol.getViewer());
		
		valueCol = new TableViewerColumn(this, SWT.NONE);
		valueCol.getColumn().setText("Value");
		valueCol.setLabelProvider(new PropertyValueLabelProvider());
		// Editing support is attached only to the value column.
		valueCol.setEditingSupport(new PropertyValueEditingSupport(valueCol.getViewer()));
		
		getTable().setHeaderVisible(true);
		getTable().setLinesVisible(false);
	}
	
	private void createMenu()
	{
		MenuManager menuMngr = new MenuManager();
		Action resetAction;
		menuMngr.add(resetAction = ActionUtil.createAction("reset", "Reset", "Reset", null, IAction.AS_PUSH_BUTTON, this::resetCurrentSelection));
		// The accelerator labels the menu item; the key listener in setupKeyBindinds handles the
		// actual Delete key.
		resetAction.setAccelerator(SWT.DEL);

        getTable().setMenu(menuMngr.createContextMenu(getTable()));
	}
	
	private class PropertyContentProvider implements IStructuredContentProvider
	{
		
		@Override
		public Object[] getElements(Object inputElement)
		{
			// Disposing the cached editors here means descriptors from the new fetch get fresh
			// editors instead of ones built for older descriptors.
			cellEditors.values().forEach(CellEditor::dispose);
			cellEditors.clear();
			descriptors = propertySource.getPropertyDescriptors();
			return descriptors;
		}
	}
	
	private class PropertyValueEditingSupport extends EditingSupport 
	{

		public PropertyValueEditingSupport(ColumnViewer viewer) 
		{
			super(viewer);
		}

		@Override
		protected CellEditor getCellEditor(Object element) 
		{
			IPropertyDescriptor descriptor = (IPropertyDescriptor) element;
			
			CellEditor cellEditor = null;
			// An editor is created once per id and gets its listener only then. A null result, as
			// from read-only descriptors, is not cached, so it is requested again next time.
			if (!cellEditors.containsKey(descriptor.getId())) 
			{
				cellEditor = descriptor.createPropertyEditor(getTable());
				if (cellEditor == null) return null;
				cellEditors.put(descriptor.getId(), cellEditor);
				cellEditor.addListener(new CellEditorListener(cellEditor));
			}
			else
			{
				cellEditor = cellEditors.get(descriptor.getId());
			}
			return cellEditor;
		}

		@Override
		protected boolean canEdit(Object element) 
		{
			// This check creates and caches the editor as a side effect.
			if  (getCellEditor(element) != null)
			{
				return true;
			}
			return false;
		}

		@Override
		protected Object getValue(Object element) 
		{
			return propertySource.getPropertyValue(((IPropertyDescriptor) element).getId());
		}

		@Override
		protected void setValue(Object element, Object value) 
		{
			propertySource.setPropertyValue(((IPropertyDescriptor) element).getId(), value);
			// Refreshing with label updates redraws the row so the new value shows.
			refresh(element, true);
		}
		
	}
	
	private class PropertyNameLabelProvider extends ColumnLabelProvider implements IToolTipProvider
	{
		@Override
		public String getText(Object element)
		{
			if (element instanceof IPropertyDescriptor)
			{
				return ((IPropertyDescriptor) element).getDisplayName();
			}
			else 
			{
				return super.getText(element);
			}
		}

		@Override
		public String getToolTipText(Object element)
		{
			if (element instanceof PropertyDescritorToolTip)
			{
				return ((PropertyDescritorToolTip) element).getToolTipText();
			}
			return null;
		}
	}
	
	private class PropertyValueLabelProvider extends OwnerDrawLabelProvider
	{

		@Override
		public void update(ViewerCell cell)
		{
			IPropertyDescriptor descriptor = (IPropertyDescriptor) cell.getElement();
			// Custom-drawing descriptors are rendered in paint; all others get text set here.
			if (descriptor instanceof CustomDrawingPropertyDescriptor) super.update(cell);
			else
			{
				Object value = propertySource.getPropertyValue(descriptor.getId());
				if (descriptor.getLabelProvider() != null)
				{
					String text = descriptor.getLabelProvider().getText(value);
					// remove new lines
					text = text.replace("\n", " ");
					cell.setText(text);
				}
				else
				{
					// A null value without a label provider shows as empty text.
					if (value == null) 
					{
						cell.setText("");
					}
					else
					{
						String text = String.valueOf(value);
						// remove new lines
						text = text.replace("\n", " ");
						cell.setText(text);
					}
				}
			}
		}

		@Override
		protected void measure(Event event, Object element)
		{
			// do nothing
		}

		@Override
		protected void paint(Event event, Object element)
		{
			// Only custom-drawing descriptors draw themselves here.
			if (element instanceof CustomDrawingPropertyDescriptor)
			{
				CustomDrawingPropertyDescriptor descriptor = (CustomDrawingPropertyDescriptor) element;
				descriptor.draw(event);
			}
			
		}

	}
	
	private void setupKeyBindinds()
	{
		getTable().addKeyListener((KeyPressedListener) e -> 
		{
			if (e.keyCode == SWT.CR && !getSelection().isEmpty())
			{
				// Column index 1 is the value column, so Enter opens the value editor of the first
				// selected row.
				editElement(getStructuredSelection().getFirstElement(), 1);
			}
			
			// Both Delete and Backspace reset, but only after a property source has been set.
			if ((e.keyCode == SWT.DEL || e.keyCode == SWT.BS) && propertySource != null)
			{
				resetCurrentSelection();
			}
		});
	}

	private void resetCurrentSelection()
	{
		// Each selected descriptor is reset through the source and its row refreshed; selected
		// elements that are not descriptors are skipped.
		for (Object element : getStructuredSelection().toArray())
		{
			if (element instanceof IPropertyDescriptor)
			{
				propertySource.resetPropertyValue(((IPropertyDescriptor) element).getId());
				refresh(element, true);
			}
		}
	}
	
}
