/*
 * Chooses the help context ID and the help search text for the element selected in the Gloop
 * Service editor's viewer. getContextId runs a chain of type tests in a fixed order, and each test
 * runs only while no earlier one has matched, so the first match decides the ID.
 * getSearchExpression builds a search phrase from the step's type. The viewer is passed to the
 * base class, and the editor's own context serves as the default.
 */
package io.toro.coder.gloop.ui.help;

import io.toro.coder.gloop.core.model.BlockStepChildObservable;
import io.toro.coder.gloop.core.model.BlockStepObservable;
import io.toro.coder.gloop.core.model.ConcurrentStepObservable;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.IterateStepObservable;
import io.toro.coder.gloop.core.model.MapStepObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.NestableExpressionStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.model.WhileStepObservable;
import io.toro.coder.help.provider.AbstractStructuredSelectionContextProvider;
import io.toro.gloop.service.step.AbstractGloopStep;
import io.toro.gloop.service.step.breakstep.BreakStep;
import io.toro.gloop.service.step.fork.ForkStep;
import io.toro.gloop.service.step.gloovy.GloovyStep;
import io.toro.gloop.service.step.nestable.NestableExpressionStep;
import io.toro.gloop.service.step.random.RandomStep;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;

/**
 * A provider that returns the appropriate help context for the selected element in Gloop editors.
 */
@SuppressWarnings("all")
public class GloopServiceEditorHelpContextProvider extends AbstractStructuredSelectionContextProvider {
	public GloopServiceEditorHelpContextProvider(final StructuredViewer viewer) {
		super(viewer);
		// The same ID is also the final fallback in getContextId, so that method never returns
		// null.
		this.defaultContextId = GloopHelpContexts.GLOOP_SERVICE_EDITOR;
	}

	@Override
	public String getContextId(final Object target, final IStructuredSelection selection) {
		String _xblockexpression = null;
		{
			boolean matched = false;
			String contextId = null;
			// Map steps and map lines share the MAP_STEP context.
			if (!matched) {
				if (target instanceof MapStepObservable) {
					matched = true;
				}
				if (!matched) {
					if (target instanceof MaplineStepObservable) {
						matched = true;
					}
				}
				if (matched) {
					contextId = GloopHelpContexts.MAP_STEP;
				}
			}
			// Only a nestable expression step that wraps a ForkStep matches here; any other
			// nestable step leaves matched false and goes through the later tests, ending at the
			// editor default if none of them match.
			if (!matched) {
				if (target instanceof NestableExpressionStepObservable) {
					final NestableExpressionStep step = ((NestableExpressionStepObservable) target).getStep();
					if (step instanceof ForkStep) {
						matched=true;
						contextId = GloopHelpContexts.FORK_STEP;
					}
				}
			}
			if (!matched) {
				if (target instanceof WhileStepObservable) {
					matched=true;
					contextId = GloopHelpContexts.WHILE_STEP;
				}
			}
			if (!matched) {
				if (target instanceof IterateStepObservable) {
					matched=true;
					contextId = GloopHelpContexts.ITERATE_STEP;
				}
			}
			// A block step and a child of a block step both resolve to BLOCK_STEP.
			if (!matched) {
				if (!matched) {
					if (target instanceof BlockStepObservable) {
						matched = true;
					}
				}
				if (!matched) {
					if (target instanceof BlockStepChildObservable) {
						matched = true;
					}
				}
				if (matched) {
					contextId = GloopHelpContexts.BLOCK_STEP;
				}
			}
			// These three tests look at the class of the step wrapped in a generic StepObservable
			// rather than at the observable's own class; because they run after the tests on
			// specific observable classes, those earlier tests win whenever both would apply.
			if (!matched) {
				if (target instanceof StepObservable) {
					final AbstractGloopStep step = ((StepObservable)target).getStep();
					if (step instanceof BreakStep) {
						matched=true;
						contextId = GloopHelpContexts.BREAK_STEP;
					}
				}
			}
			if (!matched) {
				if (target instanceof StepObservable) {
					final AbstractGloopStep step = ((StepObservable)target).getStep();
					if (step instanceof GloovyStep) {
						matched=true;
						contextId = GloopHelpContexts.GLOOVY_STEP;
					}
				}
			}
			if (!matched) {
				if (target instanceof ConcurrentStepObservable) {
					matched=true;
					contextId = GloopHelpContexts.CONCURRENT_STEP;
				}
			}
			if (!matched) {
				if (target instanceof StepObservable) {
					final AbstractGloopStep step = ((StepObservable)target).getStep();
					if (step instanceof RandomStep) {
						matched=true;
						contextId = GloopHelpContexts.RANDOM_STEP;
					}
				}
			}
			if (!matched) {
				if (target instanceof InvokeStepObservable) {
					matched=true;
					contextId = GloopHelpContexts.INVOKE_STEP;
				}
			}
			// Fallback for anything unmatched, including a null target, since instanceof is false
			// for null.
			if (!matched) {
				contextId = GloopHelpContexts.GLOOP_SERVICE_EDITOR;
			}
			_xblockexpression = contextId;
		}
		return _xblockexpression;
	}

	@Override
	public String getSearchExpression(final Object target, final IStructuredSelection selection) {
		String _xblockexpression = null;
		{
			boolean matched = false;
			String expression = null;
			// Block children get the fixed phrase "block step"; this test runs first, so it wins
			// even if the target would also pass the StepObservable test below.
			if (!matched) {
				if (target instanceof BlockStepChildObservable) {
					matched=true;
					expression="block step";
				}
			}
			// Any other step yields its type plus " step", for example a type of "map" gives "map
			// step"; targets that are not steps get null.
			if (!matched) {
				if (target instanceof StepObservable) {
					matched=true;
					String _type = ((StepObservable)target).getType();
					String _plus = (_type + " step");
					expression = _plus;
				}
			}
			if (!matched) {
				expression=null;
			}
			_xblockexpression = expression;
		}
		return _xblockexpression;
	}
}
