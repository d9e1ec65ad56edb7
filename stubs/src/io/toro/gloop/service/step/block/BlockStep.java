// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step.block;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.service.step.ChildList;
import io.toro.gloop.service.step.Step;
import io.toro.gloop.service.step.nestable.NestableStep;

/**
 * A block of steps, or a try/catch/finally: its own children are the block (try) steps, the catch and
 * finally steps are kept apart. Every step of any part has this block as its parent.
 */
public class BlockStep extends NestableStep {

    private BlockStepType blockType = BlockStepType.BLOCK;
    private final List<Step> catchChildren = new ChildList<>(this);
    private final List<Step> finallyChildren = new ChildList<>(this);
    private final BlockStepChild tryStep = new BlockStepChild(this, "try", children());
    private final BlockStepChild catchStep = new BlockStepChild(this, "catch", catchChildren);
    private final BlockStepChild finallyStep = new BlockStepChild(this, "finally", finallyChildren);

    @Override
    public String getType() {
        return "block";
    }

    public BlockStepType getBlockType() {
        return blockType;
    }

    public void setBlockType(BlockStepType blockType) {
        this.blockType = blockType == null ? BlockStepType.BLOCK : blockType;
    }

    public List<Step> getTryChildren() {
        return children();
    }

    public List<Step> getCatchChildren() {
        return catchChildren;
    }

    public List<Step> getFinallyChildren() {
        return finallyChildren;
    }

    /** The try part. */
    public BlockStepChild getBlockStepChild() {
        return tryStep;
    }

    public BlockStepChild getCatchStepChild() {
        return catchStep;
    }

    public BlockStepChild getFinallyStepChild() {
        return finallyStep;
    }

    @Override
    protected void write(ObjectNode node) {
        super.write(node);
        node.put("blockType", blockType.name());
        if (!catchChildren.isEmpty()) {
            node.set("catch", writeSteps(catchChildren));
        }
        if (!finallyChildren.isEmpty()) {
            node.set("finally", writeSteps(finallyChildren));
        }
    }

    @Override
    protected void read(JsonNode node) throws GloopException {
        super.read(node);
        try {
            blockType = BlockStepType.valueOf(node.path("blockType").asText("BLOCK"));
        } catch (IllegalArgumentException e) {
            throw new GloopException("Unknown block type " + node.get("blockType"), e);
        }
        catchChildren.clear();
        readSteps(node.get("catch"), catchChildren, Step.class);
        finallyChildren.clear();
        readSteps(node.get("finally"), finallyChildren, Step.class);
    }
}
