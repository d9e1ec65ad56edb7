// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step.invoke.decorate.gloopdoc;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.GloopMarshaller;
import io.toro.gloop.object.property.GloopObject;

/** Reads the Gloop doc of a code method's parameter or return (as GloopObject#getGloopDocString() writes it). */
public final class GloopObjectParserUtils {

    private GloopObjectParserUtils() {
    }

    /** The object described by a Gloop doc string, null for a blank or invalid one. */
    public static GloopObject<?> parseGloopDoc(String gloopDoc) {
        if (gloopDoc == null || gloopDoc.isBlank()) {
            return null;
        }
        try {
            return GloopMarshaller.fromGloopDoc(gloopDoc);
        } catch (GloopException e) {
            return null;
        }
    }
}
