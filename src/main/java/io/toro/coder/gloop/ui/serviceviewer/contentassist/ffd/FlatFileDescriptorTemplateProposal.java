/*
 * Template that turns a chosen flat file descriptor into the steps for reading or writing it: an
 * invoke of the descriptor's open-cursor service, followed by an iterate step that holds a map
 * step. apply only records where to insert and returns null. The first call to next offers read or
 * write through FlatFileOperationTypeProposalProvider, and the second builds and inserts the steps
 * for the picked operation. Inside a fork the pair is wrapped in one block; otherwise both steps
 * go in side by side, and in either case selectStep ends up as the inner map step. apply must run
 * before the second next call because createSteps reads targetParent and targetIndex.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.ffd;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.core.model.BlockStepObservable;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.IterateStepObservable;
import io.toro.coder.gloop.core.model.NestableStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.GloopServiceContentProposal;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.contentassist.ContentAssistContext;
import io.toro.coder.ui.contentassist.ContentProposal;
import io.toro.coder.ui.contentassist.ContentProposalProvider;
import io.toro.coder.ui.contentassist.template.TemplateProposal;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.GloopContextPath;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.AbstractGloopService;
import io.toro.gloop.service.builder.DeclaredVariableBuilder;
import io.toro.gloop.service.builder.IterateStepBuilder;
import io.toro.gloop.service.builder.MaplineStepBuilder;
import io.toro.gloop.service.builder.SetStepBuilder;
import io.toro.gloop.service.step.block.BlockStep;
import io.toro.gloop.service.step.fork.ForkStep;
import io.toro.gloop.service.step.invoke.InvokeStep;
import io.toro.gloop.service.step.iterate.IterateStep;
import io.toro.gloop.service.step.map.MapStep;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class FlatFileDescriptorTemplateProposal
								extends GloopServiceContentProposal
								implements TemplateProposal {
	/**
	 * INIT offers the operation choice; SELECT_RW consumes the chosen operation.
	 */
	private enum Step {
		INIT,
		SELECT_RW
	}
	private Step currentStep = Step.INIT;
	
	private IFile ffdFile;
	
	// Insertion target
	private InvokeableObservable<?> targetParent;
	/**
	 * Position within targetParent for the new steps, stored by apply for createSteps.
	 */
	private int targetIndex;
	
	// When done, this will be the step to select: the map step inside the iterate step
	private StepObservable<?> selectStep;

	public FlatFileDescriptorTemplateProposal(IFile ffdFile, String namespace, String category, int priority) {
		super(namespace, CoderUIPlugin.getImage(Images.FFD), "Read or write a flat file", namespace.toLowerCase(), category, priority, namespace);
		this.ffdFile = ffdFile;
	}

	@Override
	public Set<ContentProposalProvider> next(ContentAssistContext contentAssistContext, Set<ContentProposalProvider> proposalProviders, ContentProposal proposal) {
		switch(currentStep) {
		case INIT:
			currentStep = Step.SELECT_RW; // Select read or write
			return Collections.singleton(new FlatFileOperationTypeProposalProvider(ffdFile));
			
		case SELECT_RW:
			// Any other proposal type, such as the warning shown when the open-cursor service is
			// missing, creates nothing and just ends the template.
			if(proposal instanceof FlatFileOperationContentProposal) {
				FlatFileOperationContentProposal ffOpProposal = (FlatFileOperationContentProposal) proposal;
				createSteps(contentAssistContext, ffOpProposal);
			}
			
			return Collections.emptySet();
		}
		
		// Both enum cases return, so this only satisfies the compiler's need for a return after
		// the switch.
		return Collections.emptySet();
	}

	@Override
	public ISelection getSelection(ContentAssistContext contentAssistContext) {
		if(selectStep != null) {
			return new StructuredSelection(selectStep);
		}
		
		return null;
	}

	@Override
	public String getMessage() {
		return "Choose read or write operation";
	}
	
	@Override
	protected ISelection apply(UndoManager undoManager, InvokeableObservable<?> targetParent, int targetIndex) {
		this.targetParent = targetParent;
		this.targetIndex = targetIndex;
		
		// Returning null leaves the selection to getSelection, which stays null until createSteps
		// has set selectStep.
		return null;
	}
	
	/**
	 * Resolves the open-cursor service from the proposal's .gloop file and turns it into an invoke
	 * step. The invoke's "type" input is set to "Input" or "Output", and its cursor output is
	 * mapped to a variable of the same name. An iterate step then loops over that cursor: as its
	 * input when reading, or as its output when writing.
	 */
	private void createSteps(ContentAssistContext context, FlatFileOperationContentProposal op) {
		try {
			// Resolve the open cursor service
			GloopResolver gloopResolver = CoderGloopResolver.from(op.openCursorFile);
			AbstractGloopService gloopService = gloopResolver.resolveService(CoderResourceUtil.getNamespace(op.openCursorFile));
			
			// Build invoke step
			InvokeStep invokeStep = GloopUtil.convertToInvokeStep(gloopService);
			
			// Add the cursor to the added variables
			GloopObject<?> cursorObject = (GloopObject<?>) ((GloopObject<?>)invokeStep.getOutputModel(false).getGloopProperties().get(0)).clone();
			
			// The service's first output property is treated as the cursor and declared as an
			// added variable of the invoke step; cursorObject, taken from the same property,
			// supplies the name used by the mapping and the iterate path below.
			invokeStep.getAddedVariables().add(DeclaredVariableBuilder
														.New()
														.variable(((GloopObject<?>)invokeStep.getOutputModel(false).getGloopProperties().get(0)) // Cursor output
																						.clone())
														.build());
			
			// For example, a read sets "type" to the expression "Input" and a write sets it to
			// "Output".
			invokeStep.getInputs().add(SetStepBuilder // type: input or output
									.New()
									.to("type")
									.expression(op.read ? "Input" : "Output")
									.build());
			
			// Maps the cursor output to a variable of the same name, so the iterate step after the
			// invoke can refer to it by that name.
			invokeStep.getOutputs().add(MaplineStepBuilder
											.New()
											.from(cursorObject.getName())
											.to(cursorObject.getName())
											.build());
			
			// Build iterate step
			IterateStep iterStep = IterateStepBuilder
											.New()
											.step(new MapStep())
											.build();
			// Reading iterates over the cursor as the input path; writing makes the cursor the
			// iterate step's output path.
			if(op.read) {
				iterStep.setInput(new GloopContextPath(cursorObject.getName()));
			} else {
				iterStep.setOutput(new GloopContextPath(cursorObject.getName()));
			}
			
			// Inside a fork, wrap the steps in a block
			if(targetParent.getInvokeable() instanceof ForkStep) {

				// Add the 2 steps wrapped in a block
				BlockStep blockStep = new BlockStep();
				// Invoke is added first and iterate second; the selectStep lookup below depends on
				// the iterate step being child 1.
				blockStep.addChild(invokeStep, -1);
				blockStep.addChild(iterStep, -1);
				
				// Make observables
				BlockStepObservable blockStepObservable = (BlockStepObservable)GloopObservableFactory.make(gloopResolver, targetParent, blockStep);
				
				// Add the block to the target parent
				context.getUndoManager().execute(GloopOperationFactory.createAddSteps(targetParent, Collections.singletonList(blockStepObservable), targetIndex));
				
				// Child 1 of the block is the iterate step, and its child 0 is the map step built
				// above.
				selectStep = ((NestableStepObservable)blockStepObservable.getStep(1))
																		.getStep(0);
				
			} else {
				
				// Add the steps
				InvokeStepObservable<?> invokeStepObservable = (InvokeStepObservable<?>) GloopObservableFactory.make(gloopResolver, targetParent, invokeStep);
				// Both observables are made against targetParent before they are added, and the
				// map step is read straight from the iterate observable.
				IterateStepObservable<?> iterateStepObservable = (IterateStepObservable<?>) GloopObservableFactory.make(gloopResolver, targetParent, iterStep);
				selectStep = iterateStepObservable.getStep(0); // This is the map step
				
				// Both steps are inserted at targetIndex in one undoable operation, with the
				// invoke first so that it runs before the iterate step.
				context.getUndoManager().execute(GloopOperationFactory.createAddSteps(targetParent, Arrays.asList(new StepObservable<?>[]{invokeStepObservable, iterateStepObservable}), targetIndex));
			}
			
		} catch (GloopException e) {
		}
	}

}
