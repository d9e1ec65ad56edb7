// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.engine;

/** The execution context a Gloop code service may take as a parameter; it is not a Gloop input. */
public class GloopExecutionContext {
}
