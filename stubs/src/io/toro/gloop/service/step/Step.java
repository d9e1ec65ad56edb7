// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step;

import java.util.List;

import io.toro.gloop.object.GloopParent;

/** A node of a Gloop service's step tree; the service itself is the root. */
public interface Step extends GloopParent<Step> {

    /** The key a parent (e.g. a fork) matches this step by: its label. */
    String getKey();

    int getLineNumber();

    boolean isEnabled();

    @Override
    Step getParent();

    @Override
    List<Step> children();

    /** The JSON form of this step (a service: of the whole service). */
    String marshall();
}
