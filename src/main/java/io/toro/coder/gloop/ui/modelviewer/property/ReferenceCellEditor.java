/*
 * Lets a property cell pick another model from the workspace and turns the chosen model file into
 * its namespace string, which becomes the cell's new value. The search covers the project named by
 * the resolver's root, or the whole workspace when no resolver is given. The model's own namespace
 * and the reference already set are excluded from the choices.
 */
package io.toro.coder.gloop.ui.modelviewer.property;

import com.google.common.base.Strings;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.core.model.CoderGloopResolver;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ReferenceCellEditor extends DialogCellEditor {

	private CoderGloopResolver resolver;
	
	private String modelNamespace;
	
	public ReferenceCellEditor(Composite parent, CoderGloopResolver resolver, String modelNamespace) {
		super(parent);
		this.resolver = resolver;
		this.modelNamespace = modelNamespace;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {

		IContainer container = null;
		
		if (resolver == null) {
			container = ResourcesPlugin.getWorkspace().getRoot();
		} else {
			container = ResourcesPlugin.getWorkspace().getRoot().getProject(resolver.getRoot());
		}
		
		// A null value becomes empty, so the dialog's final flag and the exclusion checks below
		// all see the same "no reference" case.
		String reference = getValue() == null ? "" : (String)getValue();
		
		ModelReferenceSelectionDialog dlg = new ModelReferenceSelectionDialog(cellEditorWindow.getShell(), container, reference, !Strings.isNullOrEmpty(reference));
		Set<String> excluded = new HashSet<>();
		// Empty or null strings are skipped, so the exclusion set holds only real namespaces. The
		// set may end up empty.
		if (!Strings.isNullOrEmpty(modelNamespace)) {
			excluded.add(modelNamespace);
		}
		if (!Strings.isNullOrEmpty(reference)) {
			excluded.add(reference);
		}
		dlg.setExecludedReferences(excluded); 

		int returnCode = dlg.open();
		
		// OK with no file picked gives "", which clears the reference. A null result (any other
		// return code, such as cancel) makes DialogCellEditor keep the current value.
		if (returnCode == Window.OK) {
			IFile modelFile = (IFile)dlg.getFirstResult();
			if (modelFile != null) {
				return CoderResourceUtil.getNamespace(modelFile);
			} else {
				return "";
			}
		} else if (returnCode == 1025) {
			// client-defined dialog button: clears the reference
			return "";
		} else {
			return null;
		}
		
	}
	
	
	
}
