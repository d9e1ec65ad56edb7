/*
 * A mutable record of one drawn mapper line: its element, both end elements and tree items, flags,
 * path and message.
 */
package io.toro.coder.gloop.ui.mapper;

import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.widgets.TreeItem;

public class MapperLine {
	public Object lineElement;
	public Object inputElement;
	public Object outputElement;
	public TreeItem inputItem;
	public TreeItem outputItem;
	public boolean collapsed;
	public boolean enabled = true;
	public Path path;
	public String validationMessage;
}
