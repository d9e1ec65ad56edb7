// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step.set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.service.step.mapline.MaplineStep;

/** A map line setting the 'to' path to an expression (a literal, or Gloovy when evaluated). */
public class SetStep extends MaplineStep {

    private String expression;
    private boolean evaluate;

    public SetStep() {
    }

    public SetStep(String[] to, String expression) {
        super(null, to);
        this.expression = expression;
    }

    /** @param to a dotted path */
    public SetStep(String to, String expression) {
        this(to.split("\\."), expression);
    }

    @Override
    public String getType() {
        return "set";
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public boolean isEvaluate() {
        return evaluate;
    }

    public void setEvaluate(boolean evaluate) {
        this.evaluate = evaluate;
    }

    @Override
    protected void write(ObjectNode node) {
        super.write(node);
        putText(node, "expression", expression);
        if (evaluate) {
            node.put("evaluate", true);
        }
    }

    @Override
    protected void read(JsonNode node) throws GloopException {
        super.read(node);
        expression = text(node, "expression");
        evaluate = node.path("evaluate").asBoolean(false);
    }
}
