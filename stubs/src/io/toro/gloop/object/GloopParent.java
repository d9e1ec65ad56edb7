// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object;

import java.util.List;

/** Something that holds ordered Gloop children (a model's properties, a step's child steps). */
public interface GloopParent<T> {

	List<T> children();

	GloopParent<?> getParent();
}
