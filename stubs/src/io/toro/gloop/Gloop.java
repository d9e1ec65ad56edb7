// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop;

import io.toro.gloop.resolver.GloopResolver;

/** Process-wide Gloop settings: the resolver used when no other is given (e.g. by unmarshalling without a resolver). */
public final class Gloop {

	private static volatile GloopResolver resolver;

	private Gloop() {
	}

	public static void setResolver(GloopResolver resolver) {
		Gloop.resolver = resolver;
	}

	public static GloopResolver getResolver() {
		return resolver;
	}
}
