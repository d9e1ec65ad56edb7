/*
 * Supplies a JFace tree viewer with the structure of a service's steps. The service yields its
 * top-level steps and nestable steps yield their child steps. Gloovy steps yield their script
 * lines and map steps yield their maplines sorted by priority, followed by their removed
 * variables. Invoke steps yield one input group node and one output group node, each an
 * InvokeStepLines. getParent reverses each of these links, rebuilding the group nodes, which are
 * matched by equality. The class is also its own refresh advisor, so a priority change re-sorts
 * the lines under the parent instead of refreshing just one element.
 */
package io.toro.coder.gloop.ui.serviceviewer;

import com.google.common.collect.ImmutableSet;

import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.BlockStepChildObservable;
import io.toro.coder.gloop.core.model.BlockStepObservable;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.GloovyStepObservable;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.MapStepObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.NestableStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.ui.databind.ModelContentProvider;
import io.toro.coder.ui.databind.RefreshAdvisor;
import io.toro.gloop.service.step.block.BlockStepType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.viewers.TreeViewer;

public class StepContentProvider extends ModelContentProvider implements RefreshAdvisor {

    /**
     * Both flags start true. The setters only assign the value, so the viewer has to be refreshed
     * to show a change.
     */
    private boolean showGloovyScriptLines = true;
    private boolean showMaplines = true;

    public StepContentProvider() {
        // These are the model property names handed to the base provider. shouldRefresh below
        // handles "priority" in a special way.
        super(ImmutableSet.of("children", "blockType", "gloovyScript", "lines", "removedVariables", "priority"));
        setRefreshAdvisor(this);
    }

    @Override
    public Object getParent(Object element) {
        if (element instanceof StepObservable<?>) {
            InvokeableObservable<?> parent = ((StepObservable<?>) element).getParent();

            // An invoke step's maplines hang under a group node, so the parent is a fresh
            // InvokeStepLines marked input when the line is among the input lines, and output
            // otherwise.
            if (element instanceof MaplineStepObservable<?>) {
                MaplineStepObservable<?> mapline = (MaplineStepObservable<?>) element;

                if (mapline.getParent() instanceof InvokeStepObservable<?>) {
                    InvokeStepObservable<?> invokeStep = (InvokeStepObservable<?>) mapline.getParent();
                    return new InvokeStepLines(invokeStep, GloopUtil.getInputLines(invokeStep).contains(mapline));
                }
            }

            // A child of a block step whose type is not BLOCK, unless it is itself a
            // BlockStepChildObservable, reports the block's try step as its parent.
            if (parent instanceof BlockStepObservable && !(element instanceof BlockStepChildObservable)) {
                BlockStepObservable blockStep = (BlockStepObservable) parent;
                if (blockStep.getBlockType() != BlockStepType.BLOCK) {
                    return blockStep.getTryStep();
                }
            }

            return parent;

        } else if (element instanceof InvokeStepLines) {
            return ((InvokeStepLines) element).getInvokeStep();

        } else {
            // Every other element, including RemovedVariableChild entries, reports no parent.
            return null;
        }
    }

    @Override
    public boolean hasChildren(Object element) {

        // The checks run in the same order as in listChildren, so the expand arrow agrees with the
        // list. A nestable step never reaches the Gloovy or mapline branches.
        if (element instanceof NestableStepObservable<?>) {
            NestableStepObservable<?> nestableStep = (NestableStepObservable<?>) element;

            if (nestableStep instanceof BlockStepObservable) {
                BlockStepObservable blockStep = (BlockStepObservable) nestableStep;
                // A block step whose type is not BLOCK is always expandable, even when it has no
                // steps.
                if (blockStep.getBlockType() != BlockStepType.BLOCK) {
                    return true;
                }
            }

            return !nestableStep.getSteps().isEmpty();

        } else if (showGloovyScriptLines && element instanceof GloovyStepObservable) {
            return !((GloovyStepObservable) element).getScriptLines().isEmpty();

        } else if (showMaplines) {
            if (element instanceof MapStepObservable) {
                MapStepObservable mapStep = (MapStepObservable) element;
                return !mapStep.getLines().isEmpty() || !mapStep.getRemovedVariables().isEmpty();

            } else if (element instanceof InvokeStepObservable) {
                InvokeStepObservable<?> invokeStep = (InvokeStepObservable<?>) element;
                return !invokeStep.getInputLines().isEmpty() || !invokeStep.getOutputLines().isEmpty()
                        || !invokeStep.getRemovedVariables().isEmpty();

            } else if (element instanceof InvokeStepLines) {
                // Group nodes are only created when they have content, so they always have
                // children.
                return true;
            }
        }

        return super.hasChildren(element);
    }

    @Override
    protected List<? extends Object> listChildren(Object parentElement) {

        if (parentElement instanceof StepObservable<?>) {

            // Steps with nothing to show, or whose lines are hidden by the flags, return an empty
            // list.
            ArrayList<Object> children = new ArrayList<>();

            if (parentElement instanceof NestableStepObservable<?>) {

                NestableStepObservable<?> nestableStep = (NestableStepObservable<?>) parentElement;

                if (parentElement instanceof BlockStepObservable) {
                    BlockStepObservable blockStep = (BlockStepObservable) parentElement;
                    children.addAll(GloopUtil.getBlockStepChildren(blockStep));

                } else {
                    children.addAll(nestableStep.getSteps());
                }

            } else if (showGloovyScriptLines && parentElement instanceof GloovyStepObservable) {
                children.addAll(((GloovyStepObservable) parentElement).getScriptLines());

            } else if (showMaplines) {

                if (parentElement instanceof MapStepObservable) {
                    MapStepObservable mapStep = (MapStepObservable) parentElement;

                    // The lines are sorted by ascending priority, so priorities 3, 1, 2 are listed
                    // as 1, 2, 3. Removed variables follow after them.
                    sortLines(mapStep.getLines().stream())
                            .collect(Collectors.toCollection(() -> children));

                    collectRemovedVariables((AbstractContextEditingStepObservable<?>) mapStep, children);

                } else if (parentElement instanceof InvokeStepObservable) {
                    InvokeStepObservable<?> invokeStep = (InvokeStepObservable<?>) parentElement;

                    // The input group appears only when there are input lines. The output group
                    // also appears when only removed variables exist, because those variables are
                    // listed under the output side.
                    if (!invokeStep.getInputLines().isEmpty()) {
                        children.add(new InvokeStepLines(invokeStep, true));
                    }

                    if (!invokeStep.getOutputLines().isEmpty() || !invokeStep.getRemovedVariables().isEmpty()) {
                        children.add(new InvokeStepLines(invokeStep, false));
                    }
                }
            }

            return children;

        } else if (parentElement instanceof InvokeStepLines) {

            ArrayList<Object> children = new ArrayList<>();

            InvokeStepLines lines = (InvokeStepLines) parentElement;
            InvokeStepObservable<?> invokeStep = lines.getInvokeStep();

            if (lines.isInputLines()) {
                sortLines(invokeStep.getInputLines().stream())
                        .collect(Collectors.toCollection(() -> children));

            } else {
                sortLines(invokeStep.getOutputLines().stream())
                        .collect(Collectors.toCollection(() -> children));
            }

            // Removed variables belong to the output group only, and they come after its sorted
            // lines.
            if (!lines.isInputLines()) {
                collectRemovedVariables(invokeStep, children);
            }

            return children;

        } else if (parentElement instanceof GloopServiceObservable) {
            // The service's step list is returned as it is, not copied.
            return ((GloopServiceObservable) parentElement).getSteps();

        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public boolean shouldRefresh(Object element, String propertyName) {
        // When a mapline's priority changes, its parent is refreshed so the siblings are sorted
        // again, and false skips the default refresh. Every other change returns true. The viewer
        // must be a TreeViewer, or the cast throws.
        if ("priority".equals(propertyName) && element instanceof MaplineStepObservable<?>) {
            ((TreeViewer) viewer).refresh(((MaplineStepObservable<?>) element).getParent());

        } else {
            return true;
        }

        return false;
    }

    public boolean isShowGloovyScriptLines() {
        return showGloovyScriptLines;
    }

    public void setShowGloovyScriptLines(boolean showGloovyScriptLines) {
        this.showGloovyScriptLines = showGloovyScriptLines;
    }

    public boolean isShowMaplines() {
        return showMaplines;
    }

    public void setShowMaplines(boolean showMaplines) {
        this.showMaplines = showMaplines;
    }

    private Stream<MaplineStepObservable<?>> sortLines(Stream<MaplineStepObservable<?>> lines) {
        // Stream.sorted is stable for an ordered stream, so lines with equal priority keep their
        // model order.
        return lines.sorted((l1, l2) -> (l1.getPriority() - l2.getPriority()));
    }

    private void collectRemovedVariables(AbstractContextEditingStepObservable<?> step,
            Collection<Object> collector) {

        // Adds one RemovedVariableChild per removed path, in list order, to the end of the
        // collector.
        step.getRemovedVariables().stream()
                .map(path -> new RemovedVariableChild(step, path))
                .collect(Collectors.toCollection(() -> collector));
    }

    /**
     * A synthetic tree node that groups either the input lines or the output lines of one invoke
     * step. Equality uses the step and the side, so the instance that getParent creates matches
     * the one that listChildren created.
     */
    public static class InvokeStepLines {
        private InvokeStepObservable<?> invokeStep;
        private boolean inputLines;

        public InvokeStepLines(InvokeStepObservable<?> invokeStep, boolean inputLines) {
            this.invokeStep = invokeStep;
            this.inputLines = inputLines;
        }

        public InvokeStepObservable<?> getInvokeStep() {
            return invokeStep;
        }

        public boolean isInputLines() {
            return inputLines;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
            result = prime * result + (inputLines ? 1231 : 1237);
            result = prime * result + ((invokeStep == null) ? 0 : invokeStep.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            InvokeStepLines other = (InvokeStepLines) obj;
            if (inputLines != other.inputLines) {
                return false;
            }
            if (invokeStep == null) {
                if (other.invokeStep != null) {
                    return false;
                }

            } else if (!invokeStep.equals(other.invokeStep)) {
                return false;
            }

            return true;
        }

    }
}
