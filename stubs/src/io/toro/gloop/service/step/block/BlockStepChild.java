// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step.block;

import java.util.List;

import io.toro.gloop.service.step.AbstractGloopStep;
import io.toro.gloop.service.step.Step;

/** The try, catch or finally part of a block step; its children are the steps of that part. */
public class BlockStepChild extends AbstractGloopStep {

    private final String childType;
    private final List<Step> steps;

    BlockStepChild(BlockStep block, String childType, List<Step> steps) {
        this.childType = childType;
        this.steps = steps;
        setParent(block);
    }

    @Override
    public String getType() {
        return "blockStepC";
    }

    /** "try", "catch" or "finally". */
    public String getChildType() {
        return childType;
    }

    @Override
    public List<Step> children() {
        return steps;
    }
}
