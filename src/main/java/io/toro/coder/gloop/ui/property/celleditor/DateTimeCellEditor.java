/*
 * Edits a point in time with an SWT DateTime control, converting between java.util.Date and the
 * control's separate date and time fields through Calendar, in the default time zone. Pressing
 * Enter applies the value and deactivates the editor. Losing focus is handed to the CellEditor's
 * own focusLost handling.
 */
package io.toro.coder.gloop.ui.property.celleditor;

import io.toro.coder.ui.util.listener.KeyReleasedListener;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;

public class DateTimeCellEditor extends CellEditor {

    private DateTime dateTime;

    public DateTimeCellEditor(Composite parent) {
        super(parent);
    }

    @Override
    protected Control createControl(Composite parent) {
        // Passes the control's style as one fixed int value.
        dateTime = new DateTime(parent, 268437540);
        dateTime.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                DateTimeCellEditor.this.focusLost();
            }
        });
        dateTime.addKeyListener((KeyReleasedListener)e -> {
            // Only Enter reacts on key release; other keys are ignored here.
            if(e.keyCode == SWT.CR) {
                fireApplyEditorValue();
                deactivate();
            }
        });
        return dateTime;
    }

    @Override
    protected Object doGetValue() {
        // Rebuilds the time from the control's fields. The month index is passed through
        // unchanged, because SWT DateTime and Calendar both count months from 0. Fields that are
        // not set, such as milliseconds, stay at 0.
        return new Calendar.Builder()
                .set(Calendar.YEAR, dateTime.getYear())
                .set(Calendar.MONTH, dateTime.getMonth())
                .set(Calendar.DAY_OF_MONTH, dateTime.getDay())
                .set(Calendar.HOUR, dateTime.getHours())
                .set(Calendar.MINUTE, dateTime.getMinutes())
                .set(Calendar.SECOND, dateTime.getSeconds())
                .build()
                .getTime();
    }

    @Override
    protected void doSetFocus() {
        dateTime.setFocus();
    }

    @Override
    protected void doSetValue(Object value) {
        // Values that are not a Date, null included, leave the control showing its previous date
        // and time.
        if(value instanceof Date) {
            Date date = (Date)value;
            Calendar cal = new Calendar.Builder().setInstant(date).build();
            dateTime.setDate(cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH));
            // HOUR_OF_DAY gives the hour on a 0 to 23 scale.
            dateTime.setTime(cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND));
        }
    }

}
