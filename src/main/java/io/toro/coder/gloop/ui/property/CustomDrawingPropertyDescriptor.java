/*
 * Contract for descriptors that draw themselves: draw receives the SWT Event to draw from.
 */
package io.toro.coder.gloop.ui.property;

import org.eclipse.swt.widgets.Event;

public interface CustomDrawingPropertyDescriptor {

    void draw(Event event);
    
}
