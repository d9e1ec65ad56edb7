/*
 * Quick fix that wraps the step a problem marker points to in a new block step, and can first fill
 * the block's catch step with a call to a logging method. The step is found by the marker's line
 * number. The block and its catch contents are built first. Then the wrap and any block-type
 * change run as one batch on the undo manager, so a single undo reverts both. Afterwards, if an
 * editor for the marker's file is found, it is brought to the top and the wrapped step is revealed
 * and selected there.
 */
package io.toro.coder.gloop.ui.serviceviewer.quickfix;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.core.operation.BatchOperation;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.indexing.GloopResourceMetadataCache;
import io.toro.coder.gloop.core.model.BlockStepObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeCodeStepObservable;
import io.toro.coder.gloop.core.model.SetStepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.handlers.EditGloovyScriptHandler;
import io.toro.coder.gloop.ui.serviceviewer.GloopServiceViewer;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.util.WorkbenchUtil;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.step.block.BlockStep;
import io.toro.gloop.service.step.block.BlockStepType;
import io.toro.gloop.service.step.invoke.InvokeStep;
import io.toro.gloop.service.step.mapline.MaplineStep;
import io.toro.gloop.service.step.set.SetStep;

import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang3.text.WordUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

public class WrapInBlockStepResolution extends GloopProblemResolution {

    /**
     * When this is BLOCK, no set-block-type operation goes into the batch, and the block keeps the
     * type it was created with.
     */
    private BlockStepType blockType;
    /**
     * logException only has an effect together with logErrorMessage. With both set, the catch step
     * logs the exception and an editor opens for a message. With only logErrorMessage, the catch
     * step logs the exception's message. logException alone adds nothing.
     */
    private boolean logException;
    private boolean logErrorMessage;

    /**
     * Plain wrap with nothing added to the catch step.
     */
    public WrapInBlockStepResolution(BlockStepType blockType) {
        this(blockType, false, false);
    }

    public WrapInBlockStepResolution(BlockStepType blockType, boolean logException, boolean logErrorMessage) {
        this.blockType = blockType;
        this.logException = logException;
        this.logErrorMessage = logErrorMessage;
    }

    @Override
    protected void apply(GloopServiceObservable gloopService, GloopProblemAttributes attrs, IMarker marker,
            UndoManager undoManager, GloopResolver gloopResolver) {
        GloopUtil.findStepByLine(gloopService, attrs.getStepLineNumber(), -1)
            .ifPresent((step) -> {
                // The block observable is created with the wrapped step's parent as its parent.
                // The wrap operation built below is what puts the step inside the block.
                BlockStepObservable blockStep = GloopObservableFactory.make(gloopResolver, step.getParent(), new BlockStep());
                // The logger method is looked up under a path built from the project name of the
                // marker's resource, in LoggerMethods, named error, with the given parameter
                // types. If the lookup finds nothing, the step is still wrapped but the catch step
                // stays empty.
                if (logException && logErrorMessage) {
                    // Add logging of the exception to the catch step
                    ((GloopResourceMetadataCache) CoderServiceUtil.getBundleService(GloopResourceMetadataCache.class))
                        .findMethod(String.format("/%s/core/Services/io/toro/integrate", //$NON-NLS-1$
                                marker.getResource().getProject().getName()), "LoggerMethods", //$NON-NLS-1$
                            "error", Arrays.asList("java.lang.String", //$NON-NLS-1$ //$NON-NLS-2$
                                java.lang.Throwable.class.getName()))
                        .ifPresent((loggingMethod) -> {
                            InvokeStep invokeStep = GloopUtil.convertToInvokeStep(loggingMethod);
                            // Maps $gloopException.realException from the catch context to the
                            // logger's "throwable" input. Each array element is one path segment.
                            invokeStep.getInputs().add(new MaplineStep(new String[] { "$gloopException", "realException" }, new String[] { "throwable" })); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            InvokeCodeStepObservable errorStep = GloopObservableFactory.make(gloopResolver,
                                    blockStep.getCatchStep(), invokeStep);
                            // The invoke step is added straight to the catch step's list before
                            // the batch runs. It is therefore part of the block when the wrap
                            // executes, not a separate undoable operation.
                            blockStep.getCatchStep().getSteps().add(errorStep);

                            // Deferred to the UI thread through asyncExec. Display.getCurrent
                            // inside the runnable returns the UI display only on that thread, and
                            // the shell lookup relies on this.
                            PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
                                // The message set-step starts with an empty expression and is
                                // attached to the error invoke's input lines. It is then handed to
                                // the script editor so a message can be written, with the true
                                // flag passed as given.
                                SetStepObservable setStep = GloopObservableFactory.make(gloopResolver,
                                        errorStep, new SetStep("message", "")); //$NON-NLS-1$ //$NON-NLS-2$
                                errorStep.getInputLines().add(setStep);

                                EditGloovyScriptHandler.editSetStepExpression(Display.getCurrent().getActiveShell(), errorStep,
                                        setStep, true, undoManager, gloopResolver);
                            });
                        });
                } else if (logErrorMessage) {
                    ((GloopResourceMetadataCache) CoderServiceUtil.getBundleService(GloopResourceMetadataCache.class))
                        .findMethod(String.format("/%s/core/Services/io/toro/integrate", //$NON-NLS-1$
                                marker.getResource().getProject().getName()), "LoggerMethods", //$NON-NLS-1$
                            "error", Collections.singletonList("java.lang.String")) //$NON-NLS-1$ //$NON-NLS-2$
                        .ifPresent((loggingMethod) -> {
                            InvokeStep invokeStep = GloopUtil.convertToInvokeStep(loggingMethod);
                            // With only logErrorMessage, the single-String error method is used,
                            // $gloopException.message feeds its "message" input, and no editor is
                            // opened.
                            invokeStep.getInputs().add(new MaplineStep(new String[] { "$gloopException", "message" }, new String[] { "message" })); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            InvokeCodeStepObservable errorStep = GloopObservableFactory.make(gloopResolver,
                                    blockStep.getCatchStep(), invokeStep);
                            blockStep.getCatchStep().getSteps().add(errorStep);
                        });
                }

                // The batch name is the undo label. For example, a type named FOO_BAR gives "Wrap
                // In Foo Bar".
                BatchOperation.BatchOperationBuilder opBuilder = new BatchOperation.BatchOperationBuilder(new StringBuilder("Wrap In ").append(getBlockTypeLabel()).toString()); //$NON-NLS-1$
                opBuilder.addOperation(GloopOperationFactory.createWrapIn(Collections.singletonList(step), blockStep));
                // The type change is added to the batch only for types other than BLOCK.
                if (blockType != BlockStepType.BLOCK) {
                    opBuilder.addOperation(GloopOperationFactory.createSetBlockType(blockStep, blockType));
                }
                undoManager.execute(opBuilder.build());

                // The cast requires the marker to sit on a file. If no editor is found for that
                // file, the fix ends once the batch has run.
                WorkbenchUtil.findEditor(new FileEditorInput((IFile) marker.getResource()), false)
                    .ifPresent((editor) -> {
                        editor.getSite().getPage().bringToTop(editor);
                        GloopServiceViewer gloopViewer = editor.getAdapter(GloopServiceViewer.class);
                        // The editor may not adapt to a service viewer; in that case it is only
                        // brought to the top.
                        if (gloopViewer != null) {
                            // Queued on the editor's display. The wrapped step itself is revealed
                            // and selected, not the new block around it.
                            editor.getSite().getShell().getDisplay().asyncExec(() -> {
                                gloopViewer.getViewer().reveal(new StructuredSelection(step));
                                gloopViewer.getViewer().setSelection(new StructuredSelection(step));
                            });
                        }
                    });
            });
    }

    @Override
    protected String getImageName() {
        return Images.BLOCK_STEP;
    }

    @Override
    public String getDescription() {
        // The description repeats the label.
        return getLabel();
    }

    @Override
    public String getLabel() {
        // The suffix depends on the flags: none, " and log error message" with only
        // logErrorMessage, or ", log error exception and write message" with both.
        return new StringBuilder("Wrap step in ") //$NON-NLS-1$
            .append(getBlockTypeLabel())
            .append(logErrorMessage && !logException ? " and log error message" : "") //$NON-NLS-1$ //$NON-NLS-2$
            .append(logErrorMessage && logException ? ", log error exception and write message" : "") //$NON-NLS-1$ //$NON-NLS-2$
            .toString();
    }

    private String getBlockTypeLabel() {
        // Turns the enum name into words. For example, FOO_BAR becomes "foo bar" and then "Foo
        // Bar".
        return WordUtils.capitalize(blockType.toString().toLowerCase().replace('_', ' '));
    }

}
