// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step.block;

public enum BlockStepType {
    BLOCK, TRY_CATCH, TRY_FINALLY, TRY_CATCH_FINALLY
}
