/*
 * Base for property sources that read values from a PropertyObservable model element. Subclasses
 * receive the element, a resolver and an undo manager through setters before use. Until an element
 * is set, reads return null or false rather than touching the model.
 */
package io.toro.coder.gloop.ui.property;

import io.toro.coder.core.databind.model.PropertyObservable;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.CoderGloopResolver;

public abstract class AbstractGloopPropertySource<T extends PropertyObservable> implements GloopPropertySource<T> {

    // The model element.
    protected T property;
    /**
     * Stored for subclasses; this class only holds it.
     */
    protected CoderGloopResolver gloopResolver;

    protected UndoManager undoManager;
    
    @Override
    public void setGloopResolver(CoderGloopResolver gloopResolver) {
        this.gloopResolver = gloopResolver;
    }
    
    @Override
    public void setUndoManager(UndoManager undoManager) {
        this.undoManager = undoManager;
    }
    
    @Override
    public void setSource(T property) {
        this.property = property;
    }
    
    @Override
    public void resetPropertyValue(Object id) {
        
    }

    @Override
    public Object getEditableValue() {
        return property;
    }

    /*
     * For properties that don't have a default value.
     */
    public boolean isPropertySet(Object id) {
        // no default value for any properties in the source
        if (property != null) {
            // A property counts as set only when the element holds a non-null value under the id's
            // string form; for example, an absent comments value reports false.
            if (property.getPropertyValue(id.toString()) != null) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }  
    
    @Override
    public Object getPropertyValue(Object id) {
        if (property == null) {
            return null;
        }
        // The id is cast to String, so descriptors used with this source need String ids; any
        // other id type throws ClassCastException.
        return property.getPropertyValue((String) id);
    }
}
