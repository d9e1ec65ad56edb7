/*
 * Describes what a Gloop service shows in the properties view: a fixed read-only name, Markdown
 * comments and two validation flags. getPropertyDescriptors reuses the same descriptor objects
 * and, on every call, syncs the editable ones' read-only state with GloopUtil.isReadOnly.
 * setPropertyValue skips unchanged values and sends real changes through the undo manager when one
 * is present.
 */
package io.toro.coder.gloop.ui.serviceviewer.property;

import com.google.common.base.Objects;

import io.toro.coder.gloop.core.model.AbstractGloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.property.AbstractGloopPropertySource;
import io.toro.coder.gloop.ui.property.BooleanPropertyDescriptor;
import io.toro.coder.gloop.ui.property.MarkdownPropertyDescriptor;
import io.toro.coder.gloop.ui.property.TextPropertyDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class GloopServicePropertySource extends AbstractGloopPropertySource<AbstractGloopServiceObservable<?>> {

    /**
     * Created once per source and never made editable, unlike the three descriptors whose flags
     * are reset on each descriptor request.
     */
    private TextPropertyDescriptor nameDesc = new TextPropertyDescriptor("name", "Name");
    private MarkdownPropertyDescriptor commentsDesc;
    private BooleanPropertyDescriptor validateInputDesc;
    private BooleanPropertyDescriptor validateOutputDesc;

    public GloopServicePropertySource() {
        nameDesc.setReadOnly(true);

        commentsDesc = new MarkdownPropertyDescriptor("comments", "Comments");
        commentsDesc.setToolTipText("Comments for the step");

        validateInputDesc = new BooleanPropertyDescriptor("validateInput", "Validate Input");
        validateOutputDesc = new BooleanPropertyDescriptor("validateOutput", "Validate Output");
    }

    @Override
    public IPropertyDescriptor[] getPropertyDescriptors() {
        // With no bound service the view gets an empty array and shows no rows.
        if (property == null) {
            return new IPropertyDescriptor[0];
        }

        List<IPropertyDescriptor> descriptors = new ArrayList<>();

        // Recomputed on each call because the descriptors are shared, so their flags reflect the
        // service currently bound.
        boolean readOnly = GloopUtil.isReadOnly((InvokeableObservable<?>)property);
        commentsDesc.setReadOnly(readOnly);
        validateInputDesc.setReadOnly(readOnly);
        validateOutputDesc.setReadOnly(readOnly);

        descriptors.add(nameDesc);
        descriptors.add(commentsDesc);
        descriptors.add(validateInputDesc);
        descriptors.add(validateOutputDesc);

        return descriptors.toArray(new IPropertyDescriptor[0]);
    }

    @Override
    public void setPropertyValue(Object id, Object value) {
        // Guava's Objects.equal is null-safe. Setting validateInput to true when it is already
        // true returns here and records no undo step.
        Object oldValue = getPropertyValue(id);
        if (Objects.equal(oldValue, value)) {
            return;
        }

        // With an undo manager the change becomes an undoable operation; without one it is written
        // straight to the model and cannot be undone.
        if (undoManager != null) {
            undoManager.execute(GloopOperationFactory.createSetProperty(property, id.toString(), value));
        } else {
            property.setPropertyValue(id.toString(), value);
        }
    }
}
