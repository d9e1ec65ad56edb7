// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step.breakstep;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.service.step.AbstractGloopStep;

/** Breaks out of the parent step whose label (or keyword, e.g. $gloopIterate) is the expression. */
public class BreakStep extends AbstractGloopStep {

    private String expression;
    private boolean evaluate;

    @Override
    public String getType() {
        return "break";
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
