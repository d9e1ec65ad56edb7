/*
 * A validation status that also records where in a step a problem lies: the step line number, an
 * input or output map line index, input or output property paths, a problem id, a reference flag
 * and a property name. These values are set only through the nested builder. The has* methods read
 * sentinels: the line number must be positive, the indexes non-negative and the paths non-null.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.rules;

import io.toro.coder.ui.validation.ValidationStatus;

import org.eclipse.core.runtime.IStatus;

public class StepValidationStatus extends ValidationStatus {
    private String problemId;
    private int stepLineNumber = -1;
    /**
     * -1 marks an unset value, while 0 is a valid first index.
     */
    private int inputMaplineIndex = -1;
    private int outputMaplineIndex = -1;
    /**
     * null marks an unset value. The builder stores the caller's array as given.
     */
    private String[] inputPath;
    private String[] outputPath;
    private boolean reference = false;
    private String propertyName;

    public StepValidationStatus(int severity, String message) {
        super(severity, message);
    }

    public int getStepLineNumber() {
        return stepLineNumber;
    }

    public boolean hasStepLineNumber() {
        if (stepLineNumber > 0) {
            return true;
        }
        return false;
    }

    public int getInputMaplineIndex() {
        return inputMaplineIndex;
    }

    public boolean hasInputMaplineIndex() {
        if (inputMaplineIndex >= 0) {
            return true;
        }
        return false;
    }

    public int getOutputMaplineIndex() {
        return outputMaplineIndex;
    }

    public boolean hasOutputMaplineIndex() {
        if (outputMaplineIndex >= 0) {
            return true;
        }
        return false;
    }

    public String[] getInputPath() {
        return inputPath;
    }

    public boolean hasInputPath() {
        if (inputPath != null) {
            return true;
        }
        return false;
    }

    public String[] getOutputPath() {
        return outputPath;
    }

    public boolean hasOutputPath() {
        if (outputPath != null) {
            return true;
        }
        return false;
    }

    public String getProblemId() {
        return problemId;
    }

    public boolean isReference() {
        return reference;
    }

    public String getPropertyName() {
        return propertyName;
    }

    /**
     * Each builder wraps a single status; its setters write that status's fields directly and
     * return the builder for chaining. build returns the same instance every time, so a setter
     * called after build changes a status already handed out.
     */
    public final static class StepValidationStatusBuilder {
        private StepValidationStatus status;

        private StepValidationStatusBuilder(int severity, String message) {
            status = new StepValidationStatus(severity, message);
        }

        /**
         * Accepts any severity; warning and error are shortcuts for the two severities the rules
         * use.
         */
        public static StepValidationStatusBuilder builder(int severity, String message) {
            return new StepValidationStatusBuilder(severity, message);
        }

        public static StepValidationStatusBuilder warning(String message) {
            return new StepValidationStatusBuilder(IStatus.WARNING, message);
        }

        public static StepValidationStatusBuilder error(String message) {
            return new StepValidationStatusBuilder(IStatus.ERROR, message);
        }

        public StepValidationStatusBuilder stepLineNumber(int stepLineNumber) {
            status.stepLineNumber = stepLineNumber;
            return this;
        }

        public StepValidationStatusBuilder inputMaplineIndex(int mapLineIndex) {
            status.inputMaplineIndex = mapLineIndex;
            return this;
        }

        public StepValidationStatusBuilder outputMaplineIndex(int mapLineIndex) {
            status.outputMaplineIndex = mapLineIndex;
            return this;
        }

        /**
         * The array is kept by reference, so later changes to it by the caller show through
         * getInputPath.
         */
        public StepValidationStatusBuilder inputPath(String[] path) {
            status.inputPath = path;
            return this;
        }

        public StepValidationStatusBuilder outputPath(String[] path) {
            status.outputPath = path;
            return this;
        }

        public StepValidationStatusBuilder problemId(String problemId) {
            status.problemId = problemId;
            return this;
        }

        public StepValidationStatusBuilder reference(boolean reference) {
            status.reference = reference;
            return this;
        }

        public StepValidationStatusBuilder propertyName(String propertyName) {
            status.propertyName = propertyName;
            return this;
        }

        /**
         * No checks are made; fields never set keep their defaults of -1, null or false.
         */
        public StepValidationStatus build() {
            return status;
        }
    }
}
