// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.property;

/** A Gloop model: a named object holding other Gloop objects. */
public class GloopModel {
}
