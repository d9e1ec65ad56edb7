// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.resolver;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.service.AbstractGloopService;

/** Looks up Gloop models and services by namespace (e.g. {@code "models.Person"}). */
public interface GloopResolver {

	GloopModel resolveModel(String namespace) throws GloopException;

	AbstractGloopService resolveService(String namespace) throws GloopException;
}
