/*
 * Checks a proposed property name against its parent model: empty names and Gloop keywords are
 * rejected, the child's current name is accepted, and any other name clashing with an existing
 * property, as typed or sanitised, is rejected. The child and parent must both be set before
 * isValid runs, since both are read there. Returning null means the name is valid.
 */
package io.toro.coder.gloop.ui.modelviewer;

import com.google.common.base.Objects;

import io.toro.coder.gloop.core.GloopCoreConstants;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.gloop.object.GloopObjectUtils;

import org.eclipse.jface.viewers.ICellEditorValidator;

public class PropertyNameCellValidator implements ICellEditorValidator
{
	private GloopModelObservable parent;
	private GloopObjectObservable<?> child;

	public PropertyNameCellValidator()
	{

	}

	public PropertyNameCellValidator(GloopModelObservable parent, GloopObjectObservable<?> child)
	{
		this.parent = parent;
		this.child = child;
	}

	@Override
	public String isValid(Object value)
	{
		// The value is cast to String, as it comes from a text cell editor.
		String name = (String) value;
		if (name == null || name.isEmpty()) return "Cannot be empty";
		if (GloopCoreConstants.GLOOP_KEYWORDS.contains(name)) return "Cannot use a Gloop keyword as name";
		// Keeping the current name skips the duplicate check, which would otherwise find the child
		// itself; keywords are still rejected above.
		if (Objects.equal(this.child.getName(), name)) return null;
		// Checked both as typed and sanitised, so a name that sanitises to an existing property is
		// rejected too.
		if (GloopUtil.containsProperty(this.parent, name) || GloopUtil.containsProperty(this.parent, GloopObjectUtils.sanitiseObjectName(name))) return "A property with that name already exists";
		return null;
	}

	public GloopModelObservable getParent()
	{
		return parent;
	}

	public void setParent(GloopModelObservable parent)
	{
		this.parent = parent;
	}

	public GloopObjectObservable<?> getChild()
	{
		return child;
	}

	public void setChild(GloopObjectObservable<?> child)
	{
		this.child = child;
	}

}
