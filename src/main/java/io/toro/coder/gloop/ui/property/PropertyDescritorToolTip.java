/*
 * Lets a property descriptor supply tooltip text for its name.
 */
package io.toro.coder.gloop.ui.property;

public interface PropertyDescritorToolTip
{

	String getToolTipText();

	void setToolTipText(String toolTip);

}
