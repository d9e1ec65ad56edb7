/*
 * Contract for checking a Gloovy script held in a JFace document. A caller attaches a document,
 * triggers validation, reads the latest statuses, and can subscribe listeners that receive each
 * result list. A mode switch chooses between AUTO and MANUAL validation.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.gloovy;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.text.IDocument;

/**
 * Validates Gloovy scripts
 */
public interface GloovyScriptValidator {
    public void setDocument(IDocument document);

    public void validate();

    public ValidationMode getValidationMode();

    public void setValidationMode(ValidationMode mode);

    public List<GloovyScriptValidationStatus> getStatuses();

    public void addValidationListener(Consumer<List<GloovyScriptValidationStatus>> listener);

    public void removeValidationListener(Consumer<List<GloovyScriptValidationStatus>> listener);

    public static enum ValidationMode {
        AUTO, MANUAL
    }
}
