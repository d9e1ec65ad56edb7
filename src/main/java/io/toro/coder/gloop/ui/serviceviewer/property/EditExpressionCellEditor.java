/*
 * A table cell editor that opens a Groovy expression dialog for its value. The setters only store
 * fields that openDialogBox passes straight to EditGroovyScriptDialog.makeEditExpression, so they
 * must be called before the button is pressed. Any left unset reach the dialog as null or zero.
 */
package io.toro.coder.gloop.ui.serviceviewer.property;

import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.ui.serviceviewer.EditGroovyScriptDialog;
import io.toro.gloop.resolver.GloopResolver;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class EditExpressionCellEditor extends DialogCellEditor {

    private GloopResolver gloopResolver;
    private GloopModelObservable context;
    private int lineNumber;
    private String stepType;
    private String title;

    public EditExpressionCellEditor(Composite parent) {
        super(parent);
    }

    @Override
    protected Object openDialogBox(Control cellEditorWindow) {
        // A null cell value is shown as an empty string and anything else goes through
        // String.valueOf. Returning null on cancel leaves the cell value unchanged under
        // DialogCellEditor.
        EditGroovyScriptDialog dlg =
                EditGroovyScriptDialog.makeEditExpression(
                        cellEditorWindow.getShell(),
                        gloopResolver,
                        true,
                        getValue() == null ? "" : String.valueOf(getValue()),
                        context,
                        stepType,
                        lineNumber,
                        false);
        // The dialog keeps its own title unless setTitle was called with a non-null value.
        if (title != null)
            dlg.setTitle(title);

        if (dlg.open() == Window.OK) {
            return dlg.getScript();
        }

        return null;
    }

    public void setGloopResolver(GloopResolver gloopResolver) {
        this.gloopResolver = gloopResolver;
    }

    public void setContext(GloopModelObservable inputModel) {
        this.context = inputModel;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public void setStepType(String stepType) {
        this.stepType = stepType;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
