// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step.gloovy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.service.step.contextediting.AbstractContextEditingStep;

/** Runs a Gloovy (Groovy) script against the context. */
public class GloovyStep extends AbstractContextEditingStep {

    private String gloovyScript;

    @Override
    public String getType() {
        return "gloovy";
    }

    public String getGloovyScript() {
        return gloovyScript;
    }

    public void setGloovyScript(String gloovyScript) {
        this.gloovyScript = gloovyScript;
    }

    @Override
    protected void write(ObjectNode node) {
        super.write(node);
        putText(node, "script", gloovyScript);
    }

    @Override
    protected void read(JsonNode node) throws GloopException {
        super.read(node);
        gloovyScript = text(node, "script");
    }
}
