// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.develop.model;

/** Marks the metadata a package's services are described by (services, service groups). */
public interface GloopDevelopModel {
}
