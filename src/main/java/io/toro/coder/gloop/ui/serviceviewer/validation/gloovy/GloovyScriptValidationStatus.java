/*
 * An Eclipse Status that also records where in a script a Gloovy problem sits: a line number plus
 * start and end columns. The plugin id is fixed, the status code is -1 and no exception is
 * attached. Positions are stored exactly as passed, so -1 from an empty payload comes through
 * unchanged.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.gloovy;

import org.eclipse.core.runtime.Status;

public class GloovyScriptValidationStatus extends Status {
    private int lineNumber = -1;
    private int startCol = -1;
    private int endCol = -1;

    public GloovyScriptValidationStatus(int severity, String message, int lineNumber, int startCol,
                                        int endCol) {
        super(severity, "io.toro.coder.gloop.ui", -1, message, null);
        this.lineNumber = lineNumber;
        this.startCol = startCol;
        this.endCol = endCol;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getStartCol() {
        return startCol;
    }

    public int getEndCol() {
        return endCol;
    }

    @Override
    public String toString() {
        return "GloovyScriptValidationStatus [lineNumber=" + lineNumber + ", startCol=" + startCol + ", endCol=" + endCol
                + ", message=" + getMessage() + "]";
    }
}
