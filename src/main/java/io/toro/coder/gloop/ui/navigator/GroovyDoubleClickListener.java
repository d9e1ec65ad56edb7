/*
 * Opens the groovy file behind a double-clicked service group or code service and selects the line
 * where that entry is declared. The file is found by walking up from the first selected tree
 * widget item, not from the selection argument, to the nearest ancestor whose data is an IFile.
 * The Groovy editor is opened on that file, and goToMethod then selects the line.
 */
package io.toro.coder.gloop.ui.navigator;

import io.toro.coder.ui.navigator.CoderNavigator;
import io.toro.coder.ui.navigator.CoderNavigatorDoubleClickListener;
import io.toro.coder.ui.util.WorkbenchUtil;
import io.toro.gloop.develop.model.GloopCodeServiceMetadata;
import io.toro.gloop.develop.model.GloopServiceGroup;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class GroovyDoubleClickListener implements CoderNavigatorDoubleClickListener {

	@Override
	public void doubleClick(CoderNavigator navigator, ITreeSelection selection, Object target) {

		if (target instanceof GloopCodeServiceMetadata || target instanceof GloopServiceGroup) {
			
			int lineNumber;
			if (target instanceof GloopCodeServiceMetadata) {
				lineNumber = ((GloopCodeServiceMetadata)target).getLineNumber();
			} else {
				lineNumber = ((GloopServiceGroup)target).getLineNumber();
			}
			
			// Only the first selected widget item is used, even when several items are selected.
			Object groovyFile = getGroovyFileParent(navigator.getCommonViewer().getTree().getSelection()[0]);
		
			if (groovyFile != null && groovyFile instanceof IFile) {
				
				// Line numbers are 1-based, so zero or a negative number means there is no
				// position and nothing is opened.
				if (lineNumber > 0) {
					IFile file = (IFile)groovyFile;
					
					if (file.exists()) {
						// Only an existing file with the "groovy" extension is opened. Any other
						// file is ignored.
						if (file.getFileExtension() != null && file.getFileExtension().equals("groovy")) {
						
							WorkbenchUtil
								.openEditor(new FileEditorInput(file), "org.codehaus.groovy.eclipse.editor.GroovyEditor")
								.ifPresent(editorPart -> {
									
									// The cast requires the opened part to be an ITextEditor.
									goToMethod((ITextEditor)editorPart, lineNumber);
								});
						
						}
					}
				}
				
			}
			
		} 
	}

	private void goToMethod(ITextEditor editor, int lineNumber) {
		try {
			IDocumentProvider provider = editor.getDocumentProvider();
			IDocument document = provider.getDocument(editor.getEditorInput());
	
			IRegion lineInfo = document.getLineInformation(lineNumber - 1);
			editor.selectAndReveal(lineInfo.getOffset(), lineInfo.getLength());
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	private Object getGroovyFileParent(TreeItem item) {
		
		TreeItem parentItem = item.getParentItem();
		// The search starts at the parent, so the clicked item itself is never returned. It
		// recurses while a higher item exists, and gives null when it reaches a top-level item
		// whose data is not a file.
		if (parentItem.getData() instanceof IFile) {
			return parentItem.getData();
		} else if (parentItem.getParentItem() != null) {
			return getGroovyFileParent(parentItem);
		}
		
		return null;
	}
	
}
