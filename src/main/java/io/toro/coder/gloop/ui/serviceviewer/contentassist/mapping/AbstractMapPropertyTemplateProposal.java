/*
 * Base for "Map property" templates that add a mapline from one path to another. Subclasses supply
 * the mapline list and the parent step. addMapLine collects its changes in one batch: first it
 * deletes any existing line that targets the same path, after the user agrees, and then it adds
 * the new line. The batch is executed through the context's undo manager, so the replace undoes as
 * a single step. The created line is kept in newMapLine.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.mapping;

import io.toro.coder.core.operation.BatchOperation;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.builder.step.MaplineStepBuilder;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.ui.handlers.EditGloovyScriptHandler;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.contentassist.ContentAssistContext;
import io.toro.coder.ui.contentassist.DefaultContentProposal;
import io.toro.coder.ui.contentassist.template.TemplateProposal;
import io.toro.gloop.resolver.GloopResolver;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public abstract class AbstractMapPropertyTemplateProposal extends DefaultContentProposal implements TemplateProposal {

    protected GloopResolver gloopResolver;
    /**
     * Model context and from/to data held for subclasses; addMapLine uses its parameters, not
     * these fields.
     */
    protected GloopModelObservable[] context;

    protected GloopModelObservable inputModel;
    protected GloopModelObservable outputModel;
    protected String fromPath;
    protected String toPath;

    /**
     * Set by addMapLine only when the add proceeds, so it keeps its previous value if the user
     * declines the replacement.
     */
    protected MaplineStepObservable<?> newMapLine;

    public AbstractMapPropertyTemplateProposal(String category, int priority, GloopResolver gloopResolver) {
        super("Map property", CoderUIPlugin.getImage(Images.MAP_STEP), "Map a property to another", "map property mp", category,
                priority, "map property");
        this.gloopResolver = Objects.requireNonNull(gloopResolver, "null gloopResolver");
    }

    /**
     * Returns false when the user refuses to replace an existing line targeting the same path,
     * which cancels the whole add.
     */
    private boolean replaceExistingMapline(BatchOperation.BatchOperationBuilder opBuilder, String toPath) {
        // "output.customer.name" becomes {"output","customer","name"}, compared element by element
        // against each line's target.
        String[] to = toPath.split("\\."); //$NON-NLS-N$

        // If the same mapline is set somewhere else, replace it
        Optional<MaplineStepObservable<?>> mapLine = getMaplines().stream().filter(line -> Arrays.equals(line.getTo(), to))
                .findFirst();
        if (mapLine.isPresent()) {
            if (!EditGloovyScriptHandler.shouldReplaceExistingMapline(mapLine.get())) {
                return false;
            }
            // The delete goes into the batch ahead of the add, so the old line is removed before
            // the new one is inserted.
            opBuilder.addOperation(GloopOperationFactory.createDeleteMaplineStep(mapLine.get()));
        }
        return true;
    }

    protected void addMapLine(ContentAssistContext contentAssistContext, String fromPath, String toPath) {
        BatchOperation.BatchOperationBuilder opBuilder = new BatchOperation.BatchOperationBuilder("Add Map Line"); //$NON-NLS-N$

        if (replaceExistingMapline(opBuilder, toPath)) {
            // Create the new mapline operation
            newMapLine = MaplineStepBuilder.newLine(fromPath, toPath).parent(getParentStep()).build();
            opBuilder.addOperation(GloopOperationFactory.createAddMaplineStep(getMaplines(), newMapLine));

            // The batch is only executed here, so a refused replacement leaves the model
            // untouched.
            contentAssistContext.getUndoManager().execute(opBuilder.build());
        }
    }

    /**
     * Live list of lines that the search reads and the add operation inserts into.
     */
    protected abstract List<MaplineStepObservable<?>> getMaplines();

    protected abstract InvokeableObservable<?> getParentStep();
}
