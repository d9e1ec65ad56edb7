/*
 * Checks a proposed step label and returns null when it is valid, or an error message otherwise.
 * Keeping the current label is always accepted. Labels longer than 50 characters, and labels
 * already used under the parent, are rejected. setChild must be called before isValid, or
 * child.getLabel throws.
 */
package io.toro.coder.gloop.ui.serviceviewer;

import com.google.common.base.Objects;

import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.util.GloopUtil;

import org.eclipse.jface.viewers.ICellEditorValidator;

public class StepLabelCellValidator implements ICellEditorValidator {

    private InvokeableObservable<?> parent;
    private StepObservable<?> child;

    @Override
    public String isValid(Object value) {
        String key = (String) value;

        // Keeping the current label is accepted before the duplicate check, which the parent's own
        // use of that label would otherwise fail.
        if (Objects.equal(child.getLabel(), key)) {
            return null;
        }

        // A 50-character label passes and a 51-character one is rejected. A null key skips the
        // length check and goes on to the duplicate check.
        if (key != null && key.length() > 50) {
            return "Maximum key length 50";
        }

        if (GloopUtil.hasLabel(parent, key)) {
            return "Duplicate label";
        }

        return null;
    }

    public void setParent(InvokeableObservable<?> parent) {
        this.parent = parent;
    }

    public void setChild(StepObservable<?> child) {
        this.child = child;
    }
}
