/*
 * Gives the Eclipse properties view editable fields for a selected step. The constructor builds
 * one shared set of descriptors. Each call to getPropertyDescriptors sets their read-only flag
 * from the current step and then picks the ones that apply to its step type. Edits come back
 * through setPropertyValue, which ignores unchanged values and routes changes through the undo
 * manager when one is set; otherwise it writes to the step directly. resetPropertyValue maps each
 * id to a default and reuses that same path, while the array-path and expression fields build
 * their cell editors on demand from the step's context via the inherited resolver.
 */
package io.toro.coder.gloop.ui.serviceviewer.property;

import com.google.common.base.Objects;

import io.toro.coder.gloop.core.model.AsyncableStep;
import io.toro.coder.gloop.core.model.BlockStepObservable;
import io.toro.coder.gloop.core.model.ConcurrentStepObservable;
import io.toro.coder.gloop.core.model.ExpressionStepObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.IterateStepObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.model.WhileStepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.property.AbstractGloopPropertySource;
import io.toro.coder.gloop.ui.property.BooleanPropertyDescriptor;
import io.toro.coder.gloop.ui.property.ComboBoxViewerPropertyDescriptor;
import io.toro.coder.gloop.ui.property.DefaultPropertyDescriptor;
import io.toro.coder.gloop.ui.property.MarkdownPropertyDescriptor;
import io.toro.coder.gloop.ui.property.NumberPropertyDescriptor;
import io.toro.coder.gloop.ui.property.StringPropertyDescriptor;
import io.toro.coder.gloop.ui.serviceviewer.StepLabelCellValidator;
import io.toro.gloop.service.step.block.BlockStepType;
import io.toro.gloop.service.step.breakstep.BreakStep;
import io.toro.gloop.service.step.fork.ForkStep;
import io.toro.gloop.service.step.iterate.IterateStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.text.WordUtils;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class StepPropertySource extends AbstractGloopPropertySource<StepObservable<?>>{
	
	/**
	 * Several descriptors are shared between step types, so the type-specific texts here are
	 * reassigned to them each time descriptors are collected.
	 */
	public static final String TOOLTIP_INPUT_ARRAY = "Input array for the step. For every entry in the input array, the iterate step will invoke it's children.\n" + 
			"Children of the iterate step will see the individual entries of the array, not the array itself.";
	public static final String TOOLTIP_OUTPUT_ARRAY_ITERATE_STEP = "Output array for the step. For every entry in the input array, the iterate step will invoke it's children.\n" + 
			"Children of the iterate step will see the individual entries of the array, not the array itself.\n" + 
			"For every iteration, a new entry will be added to the output array (if append is true).\n" + 
			"If append is false, the existing entries will be overwritten with the new ones";
	public static final String TOOLTIP_OUTPUT_ARRAY_WHILE_STEP = "Output array for the step. For every iteration of the while step, a new entry will be added to the output array(if append is true).\n" + 
			"If append is false, the existing entries will be overwritten with the new ones";
	public static final String TOOLTIP_DELAY = "How long to wait between iterations. Times are set in milliseconds, so 1 second has a value of 1000";
	public static final String TOOLTIP_APPEND = "If this is false it won't append entries to the output array, instead it will overwrite existing entries in the output array";
	public static final String TOOLTIP_PRIORITY = "This field is used to prioritise map lines and set steps.\n" + 
			"A line/set with a lower number is executed before others with higher numbers";
	public static final String TOOLTIP_CLOSE_CURSOR = "If true, the step will close the cursor for you after it has finished.\n" + 
			"Leave this as true if you don't plan on using the cursor anymore.\n" + 
			"Remember output cursors in particular should be manually closed if the step doesn't do it for you.";
	public static final String TOOLTIP_REPEAT_ON_ERROR = "If this is set to true, the while step will repeat only if an exception was thrown while invoking it's children.\n" + 
			"This is useful for retrying an operation that sometimes may not work. When this is true, exceptions are ignored and the while step will start over";
	public static final String TOOLTIP_EVALUATE = "If this is true, the expression will be evaluated as a Groovy string expression. If false, the value will be used literally";
	public static final String TOOLTIP_EXPRESSION_FORK_STEP = "The expression to (optionally) evaluate when determining which child to invoke.\n" + 
			"The result of this expression will be used to find a child whose label matches. If a child step with a matching label is found, it will be invoked.\n" + 
			"If it is not found, the fork step will invoke the child step whose label is $else.\n" + 
			"If the result of the expression is null, then it will look for a child step whose label is $null.";
	public static final String TOOLTIP_EXPRESSION_WHILE_STEP = "The expression to (optionally) evaluate when determining whether to invoke the step's children.\n" + 
			"If the result of the expression is a number, then it's ensured that it's < $gloopCount.\n" + 
			"If it's a string that contains a number, then it will be converted to a number and ensured it's < $gloopCount.\n" + 
			"If the string is not a number the while step will iterate it's children again if the string equals 'true'.";
	public static final String TOOLTIP_ASYNC_INVOKE_STEP = "When set to true, Gloop will invoke the step in a separate thread and will not wait for it to complete.";
	public static final String TOOLTIP_ASYNC_CONCURRENT_STEP = "When set to true, the children will run in a separate thread in sequence and the Gloop service will not wait for them to complete.\n" + 
			"When false, each child will run in it's own thread, and the Gloop service will wait for them all to complete before continuing.";

	/**
	 * Descriptors are created once and reused for every selected step, so a flag or tooltip set on
	 * one for one step stays until a later call changes it.
	 */
	private MarkdownPropertyDescriptor commentsDesc = new MarkdownPropertyDescriptor("comments", "Comments");
	private StringPropertyDescriptor labelDesc;
	private BooleanPropertyDescriptor enabledDesc;
	private ComboBoxViewerPropertyDescriptor<BlockStepType> blockTypeDesc;
	private DefaultPropertyDescriptor inputArrayDesc;
	private DefaultPropertyDescriptor outputArrayDesc;
	private BooleanPropertyDescriptor appendDesc;
	private BooleanPropertyDescriptor repeatOnErrorDesc;
	private NumberPropertyDescriptor delayDesc;
	private DefaultPropertyDescriptor expressionDesc;
	private BooleanPropertyDescriptor evaluateDesc;
	/**
	 * Kept so that each descriptor collection can point the label validator at the step being
	 * shown and its parent.
	 */
	private StepLabelCellValidator labelValidator;
	private NumberPropertyDescriptor priorityDesc;
	private BooleanPropertyDescriptor closeInputCursorDesc;
	private BooleanPropertyDescriptor closeOutputCursorDesc;
	private BooleanPropertyDescriptor asyncDesc;
	
	public StepPropertySource() {
		commentsDesc.setToolTipText("Comments for the step");
		labelDesc = new StringPropertyDescriptor("label", "Label");
		labelDesc.setToolTipText("Label used by Fork and Break step");
		labelDesc.setValidator(labelValidator = new StepLabelCellValidator());
		enabledDesc = new BooleanPropertyDescriptor("enabled", "Enabled");
		enabledDesc.setToolTipText("Whether or not the step is enabled, disabled step are not invoked");
		blockTypeDesc = new ComboBoxViewerPropertyDescriptor<>("blockType", "Block Type", Arrays.asList(BlockStepType.values()), false);
		blockTypeDesc.setToolTipText("Type of Block step");
		// The same provider serves the combo entries and the displayed value so both read alike; a
		// constant such as FOO_BAR lower-cases to foo_bar, becomes foo bar, and capitalizes to Foo
		// Bar.
		LabelProvider blockTypeLabelProvider = new LabelProvider() {
			@Override
			public String getText(Object element) {
				return WordUtils.capitalize(element.toString().toLowerCase().replace('_', ' '));
			}
		};
		blockTypeDesc.setComboLabelProvider(blockTypeLabelProvider);
		blockTypeDesc.setLabelProvider(blockTypeLabelProvider);
		LabelProvider arrayPathLabelProvider = new LabelProvider() {
			@Override
			public String getText(Object element) {
				// Paths are held as String arrays, so {"items","entry"} shows as items.entry, and
				// a missing path shows as an empty string.
				return element == null ? "" : String.join(".", (String[]) element);
			}
		};
		// Both array fields share one editor factory; the flag picks the input or the output side
		// of the step's context.
		inputArrayDesc = new DefaultPropertyDescriptor("inputPath", "Input Array", c -> getArrayPathCellEditor(c, true));
		inputArrayDesc.setToolTipText(TOOLTIP_INPUT_ARRAY);
		inputArrayDesc.setLabelProvider(arrayPathLabelProvider);
		// No tooltip here; addIterateStepDescriptors assigns one per step type.
		outputArrayDesc = new DefaultPropertyDescriptor("outputPath", "Output Array", c -> getArrayPathCellEditor(c, false));
		outputArrayDesc.setLabelProvider(arrayPathLabelProvider);
		appendDesc = new BooleanPropertyDescriptor("append", "Append");
		appendDesc.setToolTipText(TOOLTIP_APPEND);
		repeatOnErrorDesc = new BooleanPropertyDescriptor("repeatOnError", "While On Error");
		repeatOnErrorDesc.setToolTipText(TOOLTIP_REPEAT_ON_ERROR);
		// Delay is limited to non-negative ints, while priority below accepts the whole int range.
		delayDesc = new NumberPropertyDescriptor("delay", "Delay", Integer.class, 0, Integer.MAX_VALUE);
		delayDesc.setToolTipText(TOOLTIP_DELAY);
		// The tooltip is chosen per step in addSpecificDescriptors, since fork steps and other
		// expression steps read it differently.
		expressionDesc = new DefaultPropertyDescriptor("expression", "Expression", this::getExpressionCellEditor);
		evaluateDesc = new BooleanPropertyDescriptor("evaluate", "Evaluate");
		evaluateDesc.setToolTipText(TOOLTIP_EVALUATE);
		priorityDesc = new NumberPropertyDescriptor("priority", "Priority", Integer.class, Integer.MIN_VALUE, Integer.MAX_VALUE);
		priorityDesc.setToolTipText(TOOLTIP_PRIORITY);
		closeInputCursorDesc = new BooleanPropertyDescriptor("closeInputCursor", "Close Input Cursor");
		closeInputCursorDesc.setToolTipText(TOOLTIP_CLOSE_CURSOR);
		closeOutputCursorDesc = new BooleanPropertyDescriptor("closeOutputCursor", "Close Output Cursor");
		closeOutputCursorDesc.setToolTipText(TOOLTIP_CLOSE_CURSOR);
		asyncDesc = new BooleanPropertyDescriptor("async", "Asynchronous");
		// Overwritten in addSpecificDescriptors for every step that lists this descriptor.
		asyncDesc.setToolTipText("");
	}
	
	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		// With no step selected the view gets an empty list rather than failing on the casts
		// below.
		if (property == null) {
			return new IPropertyDescriptor[0];
		}
		List<IPropertyDescriptor> descriptors = new ArrayList<>();
		// Read-only is recomputed on every request and pushed onto every shared descriptor,
		// including ones this step won't list, so a read-only step viewed earlier leaves no fields
		// locked.
		boolean readOnly = GloopUtil.isReadOnly((InvokeableObservable<?>) property);
		commentsDesc.setReadOnly(readOnly);
		labelDesc.setReadOnly(readOnly);
		enabledDesc.setReadOnly(readOnly);
		blockTypeDesc.setReadOnly(readOnly);
		inputArrayDesc.setReadOnly(readOnly);
		outputArrayDesc.setReadOnly(readOnly);
		appendDesc.setReadOnly(readOnly);
		repeatOnErrorDesc.setReadOnly(readOnly);
		delayDesc.setReadOnly(readOnly);
		expressionDesc.setReadOnly(readOnly);
		evaluateDesc.setReadOnly(readOnly);
		priorityDesc.setReadOnly(readOnly);
		closeInputCursorDesc.setReadOnly(readOnly);
		closeOutputCursorDesc.setReadOnly(readOnly);
		asyncDesc.setReadOnly(readOnly);
		// General fields come first, so comments, label and enabled lead the list and
		// type-specific ones follow.
		addGeneralDescriptors(descriptors, readOnly);
		addSpecificDescriptors(descriptors, readOnly);
		return descriptors.toArray(new IPropertyDescriptor[0]);
	}

	@Override
	public void setPropertyValue(Object id, Object value) {
		// Comparing with the current value first (Guava's equal also handles nulls) keeps
		// unchanged edits, such as a reset to the value already held, out of the undo history and
		// off the model.
		Object oldValue = getPropertyValue(id);
		if (Objects.equal(oldValue, value)) {
			return;
		}
		// With an undo manager the change runs as an undoable operation: block type has its own
		// operation, and every other id uses the generic set-property operation keyed by the id
		// string.
		if (undoManager != null) {
			if ("blockType".equals(id)) {
				undoManager.execute(GloopOperationFactory.createSetBlockType((BlockStepObservable) property, (BlockStepType) value));
			} else {
				undoManager.execute(GloopOperationFactory.createSetProperty(property, id.toString(), value));
			}
		} else {
			((StepObservable<?>) property).setPropertyValue(id.toString(), value);
		}
	}
	
	@Override
	public void resetPropertyValue(Object id) {
		// Each reset goes through setPropertyValue, so it is undoable and skipped when the value
		// already matches; ids not listed here, blockType among them, are left as they are.
		switch((String) id) {
		case "enabled":
			setPropertyValue(id, true);
			break;
		case "expression":
		case "inputPath":
		case "outputPath":
		case "comments":
		case "label":
			setPropertyValue(id, null);
			break;
		case "append":
		case "repeatOnError":
		case "async":
		case "evaluate":
			setPropertyValue(id, false);
			break;
		case "priority":
		case "delay":
			// Boxed as Integer, matching the Integer type given to the priority and delay
			// descriptors.
			setPropertyValue(id, 0);
			break;
		case "closeInputCursor":
		case "closeOutputCursor":
			setPropertyValue(id, true);
			break;
		}
	}

	private void addGeneralDescriptors(List<IPropertyDescriptor> descriptors, boolean readOnly) {
		descriptors.add(commentsDesc);
		// Map lines get no label field.
		if (!(property instanceof MaplineStepObservable)) {
			descriptors.add(labelDesc);
		}
		descriptors.add(enabledDesc);
		// Set on every call so label validation runs against the step being shown, not one viewed
		// earlier.
		labelValidator.setChild((StepObservable<?>) property);
		labelValidator.setParent(((StepObservable<?>) property).getParent());
	}

	private void addSpecificDescriptors(List<IPropertyDescriptor> descriptors, boolean readOnly) {
		if (property instanceof BlockStepObservable) {
			descriptors.add(blockTypeDesc);
		}
		// The exact-class check leaves out a plain IterateStep but still lets any subclass of
		// IterateStep through.
		if (property instanceof ExpressionStepObservable && ((StepObservable<?>) property).getStep().getClass() != IterateStep.class) {
			descriptors.add(expressionDesc);
			// Fork steps get no Evaluate field and the fork tooltip; other expression steps get
			// Evaluate and the while-step tooltip.
			if (!(((StepObservable<?>) property).getStep() instanceof ForkStep)) {
				descriptors.add(evaluateDesc);
				expressionDesc.setToolTipText(TOOLTIP_EXPRESSION_WHILE_STEP);
			} else {
				expressionDesc.setToolTipText(TOOLTIP_EXPRESSION_FORK_STEP);
			}
		}
		if (property instanceof MaplineStepObservable) {
			descriptors.add(priorityDesc);
		}
		// Concurrent steps and other asyncable steps share one descriptor, so its tooltip is
		// reassigned here each time.
		if (property instanceof AsyncableStep) {
			descriptors.add(asyncDesc);
			if (property instanceof ConcurrentStepObservable) {
				asyncDesc.setToolTipText(TOOLTIP_ASYNC_CONCURRENT_STEP);
			} else {
				asyncDesc.setToolTipText(TOOLTIP_ASYNC_INVOKE_STEP);
			}
		}
		addIterateStepDescriptors(descriptors, readOnly);
	}

	private void addIterateStepDescriptors(List<IPropertyDescriptor> descriptors, boolean readOnly) {
		// For a non-while iterate step the order is input, output, append, delay, close input
		// cursor, close output cursor; a while step that is also an IterateStepObservable skips
		// both input entries.
		if (property instanceof IterateStepObservable) {
			if (!(property instanceof WhileStepObservable)) {
				descriptors.add(inputArrayDesc);
				outputArrayDesc.setToolTipText(TOOLTIP_OUTPUT_ARRAY_ITERATE_STEP);
			}
			descriptors.add(outputArrayDesc);
			descriptors.add(appendDesc);
			descriptors.add(delayDesc);
			if (!(property instanceof WhileStepObservable)) {
				descriptors.add(closeInputCursorDesc);
			}
			descriptors.add(closeOutputCursorDesc);
		}
		// Runs after the block above, so a while step's output tooltip replaces any text left from
		// an earlier iterate step, and Repeat On Error comes last.
		if (property instanceof WhileStepObservable) {
			descriptors.add(repeatOnErrorDesc);
			outputArrayDesc.setToolTipText(TOOLTIP_OUTPUT_ARRAY_WHILE_STEP);
		}
	}
	
	/**
	 * Reached only from the array descriptors, which are listed only for IterateStepObservable
	 * steps, so the casts below hold for those.
	 */
	private IOArrayCellEditor getArrayPathCellEditor(Composite composite, boolean selectInput) {
		IOArrayCellEditor arrayCellEditor = new IOArrayCellEditor(composite);
		arrayCellEditor.setSelectInput(selectInput);
		arrayCellEditor.setGloopResolver(gloopResolver);
		// Index 0 is taken as the input model and index 1 as the output model, matching the
		// selectInput flag.
		GloopModelObservable[] context = GloopUtil.getContextForStep(gloopResolver, (InvokeableObservable<?>) property, false);
		GloopModelObservable model = selectInput ? context[0] : context[1];
		arrayCellEditor.setModel(model);
		String currentPath = null;
		if (selectInput) {
			currentPath = ((IterateStepObservable<?>) property).getInputPathString();
		} else {
			currentPath = ((IterateStepObservable<?>) property).getOutputPathString();
		}
		// The stored path is looked up in the chosen model; a path that isn't found, or one that
		// points at something other than a GloopObjectObservable, leaves the editor with no
		// current array.
		arrayCellEditor.setCurrentArray(GloopUtil.findPropertyByPath(gloopResolver, model, currentPath).map(p -> {
			if (p instanceof GloopObjectObservable) {
				return (GloopObjectObservable) p;
			} else {
				return null;
			}
		}).orElse(null));
		return arrayCellEditor;
	}
	
	private CellEditor getExpressionCellEditor(Composite composite) {
		ExpressionStepObservable expressionStep = (ExpressionStepObservable) property;
		// A break step whose expression isn't evaluated gets a read-only drop-down of the labels
		// it may break to; the LinkedHashSet keeps them in the order they were collected.
		if (!expressionStep.isEvaluate() && ((StepObservable<?>) property).getStep() instanceof BreakStep) {
			ComboBoxViewerCellEditor comboEditor = new ComboBoxViewerCellEditor(composite, SWT.READ_ONLY);
			Set<String> breakLabels = GloopUtil.collectValidLabels((BreakStep) ((StepObservable<?>) property).getStep(), new LinkedHashSet<>());
			comboEditor.setContentProvider(ArrayContentProvider.getInstance());
			comboEditor.setLabelProvider(new LabelProvider());
			comboEditor.setInput(breakLabels);
			return comboEditor;
		}
		// All other cases get the free-form expression editor, given the first context entry
		// (fetched with the flag set to true), the step's line number and its type.
		EditExpressionCellEditor cellEditor = new EditExpressionCellEditor(composite);
		cellEditor.setGloopResolver(gloopResolver);
		cellEditor.setContext(GloopUtil.getContextForStep(gloopResolver, (InvokeableObservable<?>) property, true)[0]);
		cellEditor.setLineNumber(((StepObservable<?>) property).getLineNumber());
		cellEditor.setStepType(((StepObservable<?>) property).getType());
		return cellEditor;
	}

	
}
