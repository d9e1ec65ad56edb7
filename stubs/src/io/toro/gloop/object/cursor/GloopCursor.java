// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.cursor;

import java.io.Closeable;
import java.util.Iterator;

/** A closeable stream of records that a Gloop service returns instead of a model. */
public interface GloopCursor<T> extends Iterator<T>, Closeable {
}
