// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.develop.model;

import io.toro.gloop.object.property.GloopModel;

/** Describes an invokable Flux service; its name is the Flux namespace. */
public class FluxServiceMetadata extends GloopServiceMetadata {

    public FluxServiceMetadata(String name, String comments, GloopModel input, GloopModel output) {
        super(name, comments, input, output);
    }
}
