/*
 * A tree element for one removed variable of a context-editing step. Two instances are equal when
 * they have the same parent and a path with the same contents, so instances that are created again
 * on each listing still count as the same element.
 */
package io.toro.coder.gloop.ui.serviceviewer;

import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;

import java.util.Arrays;

public class RemovedVariableChild {
    private final AbstractContextEditingStepObservable<?> parent;
    /**
     * The array is stored as passed in. Changing its contents later changes the hash code and
     * breaks lookups in hashed collections.
     */
    private final String[] removedVariablePath;

    public RemovedVariableChild(AbstractContextEditingStepObservable<?> parent, String[] removedVariablePath) {
        this.parent = parent;
        this.removedVariablePath = removedVariablePath;
    }

    public AbstractContextEditingStepObservable<?> getParent() {
        return parent;
    }

    public String[] getRemovedVariablePath() {
        return removedVariablePath;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((parent == null) ? 0 : parent.hashCode());
        // Arrays.hashCode hashes the contents, so two separate arrays {"a","b"} give the same
        // hash.
        result = prime * result + ((removedVariablePath == null) ? 0 : Arrays.hashCode(removedVariablePath));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RemovedVariableChild other = (RemovedVariableChild) obj;
        if (parent == null) {
            if (other.parent != null) {
                return false;
            }

        } else if (!parent.equals(other.parent)) {
            return false;
        }

        if (removedVariablePath == null) {
            if (other.removedVariablePath != null) {
                return false;
            }

        } else if (!Arrays.equals(other.removedVariablePath, removedVariablePath)) {
            return false;
        }

        return true;
    }

}
