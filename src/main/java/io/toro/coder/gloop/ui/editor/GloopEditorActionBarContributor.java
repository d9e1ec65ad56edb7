/*
 * Registers no actions and ignores editor activation, so it adds nothing to the action bars.
 */
package io.toro.coder.gloop.ui.editor;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.EditorActionBarContributor;

public class GloopEditorActionBarContributor extends EditorActionBarContributor {
	@Override public void setActiveEditor(IEditorPart targetEditor) {}
}
