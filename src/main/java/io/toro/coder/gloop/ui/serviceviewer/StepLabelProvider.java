/*
 * Builds the styled text, icons, overlay decorations and tooltips that a JFace viewer shows for
 * service steps and for helper rows such as Gloovy script lines, invoke input/output groupings and
 * removed-variable entries. getStyledText picks a private builder by step kind, and each builder
 * appends colored segments to one shared StyledString. Map steps collapse to Declare or Set
 * summaries, invoke steps render as a method-call signature with mapped or default arguments, and
 * expression steps append their condition. Three display flags, set by callers, change what the
 * builders emit. The constructor registers the watched model properties and makes this instance
 * its own refresh advisor, so shouldRefresh decides which property changes repaint which rows.
 */
package io.toro.coder.gloop.ui.serviceviewer;

import com.google.common.collect.ImmutableSet;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.AsyncableStep;
import io.toro.coder.gloop.core.model.BlockStepChildObservable;
import io.toro.coder.gloop.core.model.DeclaredVariableObservable;
import io.toro.coder.gloop.core.model.ExpressionStepObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloovyStepObservable;
import io.toro.coder.gloop.core.model.InvokeCodeStepObservable;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.IterateStepObservable;
import io.toro.coder.gloop.core.model.MapStepObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.SetStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.model.WhileStepObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.databind.ModelLabelProvider;
import io.toro.coder.ui.databind.RefreshAdvisor;
import io.toro.coder.ui.util.CoderStyler;
import io.toro.coder.ui.util.OverlayImageDescriptor;
import io.toro.coder.ui.util.ValidationUtil;
import io.toro.gloop.object.property.GloopBoolean;
import io.toro.gloop.object.property.GloopChar;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopNumber;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;
import io.toro.gloop.object.property.GloopString;
import io.toro.gloop.service.step.invoke.InvokeStep;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.IToolTipProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * Acts as label provider, refresh advisor, image decorator and tooltip provider at once, so the
 * same flags and helpers serve every role.
 */
public class StepLabelProvider extends ModelLabelProvider implements RefreshAdvisor,
		DelegatingStyledCellLabelProvider.IStyledLabelProvider, ILabelDecorator, IToolTipProvider {
			
	/**
	 * Read only by makeCommentsLabel; comments still appear as tooltips when this is false,
	 * because getToolTipText ignores it.
	 */
	private boolean showComments = true;
	/**
	 * When false, makeInvokeStepLabel prints only the bare signature and skips the return type,
	 * the argument list and the throws clause.
	 */
	private boolean showMethodSignature = true;
	/**
	 * When true, each invoke argument gets a gray "name: " prefix, and an unmapped input with no
	 * default shows "null" instead of its type.
	 */
	private boolean showNamedParameters = true;
	
	public StepLabelProvider() {
		// Model property names handed to ModelLabelProvider, covering values the label builders
		// read, such as label, comments, expression, evaluate, priority, from/to, the path
		// properties and async.
		super(ImmutableSet.of( 
			"label", 
			"enabled", 
			"comments",
			"expression", 
			"evaluate",
			"gloovyScript",
			"inputPath", 
			"outputPath",
			"changed",
			"name",
			"targetPath",
			"async",
			"priority",
			"from",
			"to",
			"inputModel",
			"outputModel"
			));
		// Makes shouldRefresh below the advisor consulted for changes to the properties listed
		// above.
		setRefreshAdvisor(this);
	}

	/**
	 * Returns whether the changed element's own row should be relabeled; several branches instead
	 * fire a LabelProviderChangedEvent for other elements and return false, so only those elements
	 * repaint.
	 */
	@Override
	public boolean shouldRefresh(Object element, String propertyName) {
		// Toggling enabled changes the gray text and the disabled icon of the step and of the
		// steps GloopUtil.collectSteps gathers from it, so all of them refresh in one event; the
		// cast assumes the element is a step.
		if("enabled".equals(propertyName)) {
			fireLabelProviderChanged(new LabelProviderChangedEvent(this, GloopUtil.collectSteps(
					(StepObservable<?>)element, 
					new ArrayList<StepObservable<?>>()).toArray()));
			return false;
		} else if(element instanceof GloopObjectObservable) {
			GloopObjectObservable<?> object = (GloopObjectObservable<?>)element;
			DeclaredVariableObservable declaredParent = GloopUtil.getDeclaredVariableParent(object);
			if(declaredParent != null && declaredParent.getParentStep() != null) {
				fireLabelProviderChanged(new LabelProviderChangedEvent(this, declaredParent.getParentStep()));
			}
			return false;
		} else if(element instanceof DeclaredVariableObservable) {
			DeclaredVariableObservable declaredVariable = (DeclaredVariableObservable)element;
			if(declaredVariable.getParentStep() != null) {
				fireLabelProviderChanged(new LabelProviderChangedEvent(this, declaredVariable.getParentStep()));		
			}
			return false;
		} else if(element instanceof MaplineStepObservable<?>){
			fireLabelProviderChanged(new LabelProviderChangedEvent(this, ((MaplineStepObservable<?>)element).getParent()));		
			return true;
		} else {
    		// The changed property is relevant only to context-editing steps; for any other
    		// element it triggers no refresh.
    		if("changed".equals(propertyName) && !(element instanceof AbstractContextEditingStepObservable<?>)) {
    			return false;
    		}
		}
		return true;
	}
	
	/**
	 * For a step the segments come in this order: gray "label: " prefix, type-specific body,
	 * optional expression tail, disabled restyling, then comments.
	 */
	@Override
	public StyledString getStyledText(Object element) {
		StyledString str = new StyledString();
		if(element instanceof StepObservable<?>) {
			StepObservable<?> step = (StepObservable<?>)element;;
			
			if(StringUtils.isNotBlank(step.getLabel())) {
				str.append(step.getLabel(), CoderStyler.getGrayStyler())
				   .append(": ", CoderStyler.getGrayStyler());
			}
			
			// The first matching kind wins; any step matching none of these falls back to the
			// plugin's label for its type string.
			if(step instanceof BlockStepChildObservable<?>) {
				str.append(((BlockStepChildObservable<?>)step).getChildType());
			} else if(step instanceof MapStepObservable) {
				makeMapStepLabel((MapStepObservable)step, str);
			} else if(step instanceof InvokeStepObservable<?>) {		
				makeInvokeStepLabel(step, str);
			} else if(step instanceof MaplineStepObservable<?>) {
				makeMaplineStepLabel((MaplineStepObservable<?>)step, str);
			} else {
				str.append(GloopUIPlugin.getStepTypeLabel(step.getType()));
			}
			
			// Expression and Gloovy steps get their condition or script appended after the type
			// text built above.
			if(step instanceof ExpressionStepObservable<?>
			 || step instanceof GloovyStepObservable) {
				makeExpressionLabel(step, str);
			}
			
			// Grays the whole text built so far, overriding expression colors; comments are
			// appended afterwards and carry their own gray style either way.
			if(GloopUtil.isDisabled(step)) {
				str.setStyle(0, str.length(), CoderStyler.getGrayStyler());
			}

			makeCommentsLabel(step, str);
		} else if(element instanceof GloovyStepObservable.GloovyScriptLine) {
			GloovyStepObservable.GloovyScriptLine scriptLine = (GloovyStepObservable.GloovyScriptLine)element;
			str.append(scriptLine.getLine(), 
					CoderStyler.makeCompositeStyler(
					CoderStyler.getColorStyler(CoderUIPlugin.getColor("CODER_COLOR_EXPRESSION")),
					CoderStyler.getFontStyler(JFaceResources.getTextFont())));
		} else if(element instanceof StepContentProvider.InvokeStepLines) {
			if(((StepContentProvider.InvokeStepLines)element).isInputLines()) {
				str.append("Input");
			} else {
				str.append("Output");
			}
		} else if(element instanceof RemovedVariableChild) {
			// Path segments joined with dots, e.g. ["order", "id"] becomes "order.id".
			str.append(String.join(".", ((RemovedVariableChild)element).getRemovedVariablePath()));
		}
		return str;
	}

	@Override
	public Image getImage(Object element) {
		// This check comes before the general step branch, so map lines never get a step-type
		// icon; only evaluated Set lines get one, others fall through to null.
		if(element instanceof MaplineStepObservable<?>) {
			if(element instanceof SetStepObservable) {
				if(((SetStepObservable)element).isEvaluate()) {
					return CoderUIPlugin.getImage(Images.MUSTARD_OVERLAY);
				}
			}
		} else if(element instanceof StepObservable<?>) {
			StepObservable<?> step = (StepObservable<?>)element;;
			// Disabled steps use the dimmed variant of their type icon.
			if(GloopUtil.isDisabled(step)) {
				return GloopUIPlugin.getStepTypeDisabledImage(step.getType());
			}
			return GloopUIPlugin.getStepTypeImage(step.getType());
		} else if(element instanceof StepContentProvider.InvokeStepLines) {
			if(((StepContentProvider.InvokeStepLines)element).isInputLines()) {
				return CoderUIPlugin.getImage(Images.INPUT);
			} else {
				return CoderUIPlugin.getImage(Images.OUTPUT);
			}
		} else if(element instanceof RemovedVariableChild) {
			return CoderUIPlugin.getImage(Images.REMOVE_VARIABLE);
		}
		return null;
	}
	
	@Override
	public Image decorateImage(Image image, Object element) {
		// Only steps are decorated; null for anything else leaves the image undecorated.
		if(element instanceof StepObservable<?>) {
		    StepObservable<?> step = (StepObservable<?>)element;
		    return decorateStepImage(image, step);
		}
		return null;
	}
	
	/**
	 * Wraps the base image in an overlay builder; the only overlay added is the async marker in
	 * the top-right corner, so steps that are not asyncable or not async get null.
	 */
	public static Image decorateStepImage(Image image, StepObservable<?> step) {
	    OverlayImageDescriptor.Builder overlayBuilder = new OverlayImageDescriptor.Builder(image);
        if(step instanceof AsyncableStep<?>) {
            AsyncableStep<?> asyncStep = (AsyncableStep<?>)step;
            if(asyncStep.isAsync()) {
                overlayBuilder.topRight(CoderUIPlugin.getImageDescriptor(Images.ASYNC_OVERLAY));
            }
        }
        // An empty builder means nothing to overlay, and null keeps the base image as it is.
        if(!overlayBuilder.isEmpty()) {
            return CoderUIPlugin.getImage(overlayBuilder.build());
        }
        return null;
	}

	@Override
	public String decorateText(String text, Object element) {
		// Text is never decorated; null leaves it unchanged.
		return null;
	}
	
	@Override
	public String getToolTipText(Object element) {
		// Shows the full multi-line comments regardless of showComments; blank or missing comments
		// give null, so no tooltip appears.
		if(element instanceof StepObservable<?>) {
			StepObservable<?> step = (StepObservable<?>)element;
			String comments = getComments(step);
			if(StringUtils.isNotBlank(comments)) {
				return comments;
			}
		}
		return null;
	}

	public boolean isShowComments() {
		return showComments;
	}

	public void setShowComments(boolean showComments) {
		this.showComments = showComments;
	}

	public boolean isShowMethodSignatures() {
		return showMethodSignature;
	}

	public void setShowMethodSignatures(boolean showMethodSignatures) {
		this.showMethodSignature = showMethodSignatures;
	}

	public boolean isShowNamedParameters() {
		return showNamedParameters;
	}
	
	public void setShowNamedParameters(boolean showNamedParameters) {
		this.showNamedParameters = showNamedParameters;
	}
	
	/**
	 * Null becomes the empty string. Text longer than 80 characters keeps its first 81 and gains
	 * "...", so a 100-character expression becomes 84 characters; 80 or fewer are returned
	 * unchanged.
	 */
	private String truncateExpression(String expression) {
		if(expression == null) return "";
		if(expression.length() > 80) {
			expression = expression.substring(0, 81) + "...";
		}
		return expression;
	}
	
	/**
	 * Tries three summary patterns in order and falls back to the plain text "Map" when none
	 * matches.
	 */
	private void makeMapStepLabel(MapStepObservable mapStep, StyledString str) {
		// Pattern one: no lines and exactly one declaration holding exactly one variable shows
		// "Declare path". A declaration with zero or several variables falls through to the later
		// checks.
		if(mapStep.getLines().isEmpty() 
				&& mapStep.getDeclaredVariables().size() == 1) {
			DeclaredVariableObservable declaredVariable = mapStep.getDeclaredVariables().get(0);
			if(declaredVariable.getVariables().size() == 1) {
				String path = declaredVariable.getPath(declaredVariable.getVariables().get(0));
				str.append("Declare ").append(path, 
						CoderStyler.getColorStyler(
								CoderUIPlugin.getColor("CODER_COLOR_EXPRESSION")));
				return;
			}
		}
		// Pattern two: no declarations and a single Set line shows "Set target = expression".
		// Truncation happens before newlines become spaces, so the 80-character limit counts
		// newline characters.
		if(mapStep.getDeclaredVariables().isEmpty()
				&& mapStep.getLines().size() == 1
				&& mapStep.getLines().get(0) instanceof SetStepObservable) {
			SetStepObservable setStep = (SetStepObservable)mapStep.getLines().get(0);
			String expression = truncateExpression(setStep.getExpression());
			expression = expression.replace("\n", " ");	
			str.append("Set ").append(setStep.getToString() + " = " + expression, 
					CoderStyler.getColorStyler(CoderUIPlugin.getColor("CODER_COLOR_EXPRESSION")));
			return;
		}
		// Pattern three: one non-empty declaration plus a single Set line shows "Declare x = expr"
		// only when the line writes the first declared variable.
		if(mapStep.getDeclaredVariables().size() == 1
				&& !mapStep.getDeclaredVariables().get(0).getVariables().isEmpty()
				&& mapStep.getLines().size() == 1
				&& mapStep.getLines().get(0) instanceof SetStepObservable) {

			SetStepObservable setStep = (SetStepObservable)mapStep.getLines().get(0);
			String setPath = setStep.getToString();
			DeclaredVariableObservable declaredVariable = mapStep.getDeclaredVariables().get(0);
			String declarePath = declaredVariable.getPath(declaredVariable.getVariables().get(0));
			// Compared as path strings; when the Set writes some other target, the label falls
			// back to "Map".
			if(setPath.equals(declarePath)) {
				String expression = truncateExpression(setStep.getExpression());
				str.append("Declare ").append(setStep.getToString() + " = " + expression, 
						CoderStyler.getColorStyler(CoderUIPlugin.getColor("CODER_COLOR_EXPRESSION")));
				return;
			}
		}
		str.append("Map");
	}
	
	private void makeMaplineStepLabel(MaplineStepObservable<?> line, StyledString str) {
		// A nonzero priority is shown as a gray prefix, e.g. priority 2 gives "(2) ".
		if(line.getPriority() != 0) {
			str.append("(" + line.getPriority() + ") ", CoderStyler.getGrayStyler());
		}
		// Set lines show only "target ="; other lines show "source → target".
		if(line instanceof SetStepObservable) {
			SetStepObservable setStep = (SetStepObservable)line;
			str.append(setStep.getToString() + " =", 
				CoderStyler.getColorStyler(CoderUIPlugin.getColor("CODER_COLOR_EXPRESSION")));
		} else {
			str.append(line.getFromString(), 
				CoderStyler.getColorStyler(CoderUIPlugin.getColor("CODER_COLOR_EXPRESSION")))
			   .append(" → ").append(line.getToString(), 
				CoderStyler.getColorStyler(CoderUIPlugin.getColor("CODER_COLOR_EXPRESSION")));
		}
	}
	
	/**
	 * Adds the tail after the type text: iterate paths, an expression condition, or an inline
	 * Gloovy script.
	 */
	private void makeExpressionLabel(StepObservable<?> step, StyledString str) {
		// Iterate steps are detected by type string and then cast, so that type must always be
		// backed by an IterateStepObservable. The tail reads " over in → out", either side may be
		// missing, and with neither path nothing is added.
		if("iterate".equals(step.getType())) {
			IterateStepObservable<?> iterateStep = (IterateStepObservable<?>)step;
			if(iterateStep.getInputPath() != null || iterateStep.getOutputPath() != null) {
				str.append(" over");
				if(iterateStep.getInputPath() != null) {
					str.append(' ').append(iterateStep.getInputPathString(), 
						CoderStyler.getColorStyler(CoderUIPlugin.getColor("CODER_COLOR_EXPRESSION")));
				}
				if(iterateStep.getOutputPath() != null) {
					str.append(" → ").append(iterateStep.getOutputPathString(), 
						CoderStyler.getColorStyler(CoderUIPlugin.getColor("CODER_COLOR_EXPRESSION")));
				}
			}
		} else if(step instanceof ExpressionStepObservable<?>) {
			ExpressionStepObservable<?> expressionStep = (ExpressionStepObservable<?>)step;
			if(StringUtils.isNotBlank(expressionStep.getExpression())) {
				String expression = expressionStep.getExpression();
				// Flattens newlines to spaces so the row stays on one line.
				expression = expression.replaceAll("\\n", " ");
				if(step instanceof WhileStepObservable) {
					// A bare integer condition on a while step is shown as a loop count, e.g. "5"
					// becomes "$gloopIndex < 5".
					if(ValidationUtil.isInteger(expression)) {
						expression = "$gloopIndex < " + expression;
					}
				} else if("break".equals(step.getType())) {
					str.append(" from");
					if(expressionStep.isEvaluate()) {
						str.append(" result of");
					}
				}
				
				str.append(' ').append(truncateExpression(expression),
						CoderStyler.getColorStyler(CoderUIPlugin.getColor("CODER_COLOR_EXPRESSION")));
			} 
		} else if(step instanceof GloovyStepObservable) {
			GloovyStepObservable gloovyStep = (GloovyStepObservable)step;
			// The script is shown inline only when it has no script lines; otherwise those lines
			// appear as separate child rows.
			if(gloovyStep.getScriptLines().isEmpty()
				  && StringUtils.isNotBlank(gloovyStep.getGloovyScript())) {				
				str.append(' ').append(truncateExpression(gloovyStep.getGloovyScript()),
					CoderStyler.getColorStyler(CoderUIPlugin.getColor("CODER_COLOR_EXPRESSION")));
			}
		}
	}
	
	private void makeCommentsLabel(StepObservable<?> step, StyledString str) {
		String comments = getComments(step);
		if(showComments && StringUtils.isNotBlank(comments)) {
			if(comments.contains("\n")) {
				str.append(" /* ", CoderStyler.getGrayStyler())
				   .append(comments.split("\n")[0] + "...", CoderStyler.getGrayStyler())
				   .append(" */", CoderStyler.getGrayStyler());
			} else {				
				str.append(" // ", CoderStyler.getGrayStyler())
				   .append(comments, CoderStyler.getGrayStyler());
			}
		} 
	}
	
	private void makeInvokeStepLabel(StepObservable<?> step, StyledString str) {
		
		InvokeStepObservable<?> invokeStep = (InvokeStepObservable<?>)step;
		// Without signatures the label is just the invoked signature text.
		if(!showMethodSignature ) {
			str.append(invokeStep.getSignature());
			return;
		}
		
		// Full form is "ReturnType signature( args ) throws A, B", with the return type colored by
		// CoderStyler according to its value.
		String returnType = GloopUtil.getReturnType(invokeStep);
		str.append(returnType, CoderStyler.getReturnTypeStyler(returnType)).append(' ');
		str.append(invokeStep.getSignature());
		str.append("( ");
		makeInputPamaters(str,  invokeStep);
		str.append(" )");
		// Only code invokes carry exceptions; each name is shortened with
		// CoderResourceUtil.getNameFromNamespace before joining with commas.
		if(step instanceof InvokeCodeStepObservable) {
			InvokeCodeStepObservable invokeCodeStep = (InvokeCodeStepObservable)invokeStep;
			if(!invokeCodeStep.getExceptions().isEmpty()) {
				str.append(" throws ", CoderStyler.getColorStyler(CoderUIPlugin.getColor("CODER_COLOR_KEYWORD")))
					.append(String.join(", ", invokeCodeStep.getExceptions().stream().map(
						ex -> CoderResourceUtil.getNameFromNamespace(ex)).collect(Collectors.toList())),  
					CoderStyler.getColorStyler(CoderUIPlugin.getColor("CODER_COLOR_RETURN_TYPE")));
			}
		} 
	}	
	
	/**
	 * Walks the declared parameter types in map order and renders each one as its mapped value,
	 * its default value or its type, separated by commas.
	 */
	private void makeInputPamaters(StyledString str, InvokeStepObservable<?> invokeStep) {
		
		List<MaplineStepObservable<?>> mapLines = invokeStep.getInputLines();
		Map<String, String> paramTypes = invokeStep.getParameterTypes();
		
		// Literal values longer than this are replaced by the type; a lone parameter gets 80
		// characters instead of 50.
		int expMaxLength = 50;
		if(paramTypes.size() == 1) expMaxLength = 80;
		
		Iterator<GloopObject> stepInputs = 
			invokeStep.getInputModel().getGloopObject().getGloopProperties().iterator();
		Iterator<Map.Entry<String, String>> paramIter = paramTypes.entrySet().iterator();
		boolean mapped = false;
		while(paramIter.hasNext()) {
			Map.Entry<String, String> entry = paramIter.next();
			GloopObject<?> input = null;
			// Parameters are paired with input-model properties by position; once the properties
			// run out, the remaining parameters pair with null.
			if(stepInputs.hasNext()) input = stepInputs.next();
			String param = entry.getKey();
			String[] paramPath = new String[]{param};
			String paramType = entry.getValue();
			mapped = false;
			// The first input line that targets the parameter decides its rendering; the loop
			// breaks as soon as one matches.
			for(MaplineStepObservable<?> mapLine : mapLines) {
				String[] toPath = mapLine.getTo();
				// A line whose target is exactly the one-segment path of this parameter.
				if(toPath != null && toPath.length == 1 && toPath[0].equals(param)) {
					mapped = true;
					if(showNamedParameters) {
						str.append(param + ": ", CoderStyler.getGrayStyler());
					}
					if(mapLine instanceof SetStepObservable) {
						SetStepObservable setStep = (SetStepObservable)mapLine;
						String expression = setStep.getExpression();
						if(setStep.isEvaluate()) {
							str.append("• ", CoderStyler.getColorStyler(CoderUIPlugin.getColor(
						            "CODER_COLOR_EVALUATED_EXPRESSION")));
						}
						// Null, overlong or multi-line values show the parameter type instead,
						// e.g. with two parameters a 60-character value shows "String". An
						// evaluated value still keeps its bullet.
						if(expression == null || expression.length() > expMaxLength 
							|| expression.contains("\n")) {
							str.append(paramType);
						} else if(setStep.isEvaluate()) {
							str.append(expression,
									CoderStyler.getColorStyler(CoderUIPlugin.getColor("CODER_COLOR_EXPRESSION")));
						} else if("String".equals(paramType) || "CharSequence".equals(paramType)) {
							expression = "\"" + expression + "\"";
							str.append(expression, 
							    CoderStyler.getColorStyler(CoderUIPlugin.getColor("CODER_COLOR_STRING")));
						} else if("Character".equals(paramType)) {
							expression = "'" + expression + "'";
							str.append(expression, 
							    CoderStyler.getColorStyler(CoderUIPlugin.getColor("CODER_COLOR_STRING")));
						} else if(StringUtils.isNumeric(expression)) {
							str.append(expression,
							    CoderStyler.getColorStyler(CoderUIPlugin.getColor("CODER_COLOR_NUMBER")));
						} else if("true".equals(expression) || "false".equals(expression)) {
							str.append(expression,
							    CoderStyler.getColorStyler(CoderUIPlugin.getColor("CODER_COLOR_KEYWORD")));
						} else {
							str.append(expression);
						}
					} else {
						// Copy lines show their source path after an arrow.
						str.append("→ " + mapLine.getFromString());
					}
				} else if(toPath != null && GloopUtil.isSubPath(paramPath, toPath)) {
					if(showNamedParameters) {
						str.append(param + ": ", CoderStyler.getGrayStyler());
					}
					if(mapLine instanceof SetStepObservable) {
						if(((SetStepObservable)mapLine).isEvaluate()) {
							str.append("• ", CoderStyler.getColorStyler(CoderUIPlugin.getColor(
						            "CODER_COLOR_EVALUATED_EXPRESSION")));
						}
					} else {
						str.append("→ ");
					}
					str.append(paramType);
					mapped = true;
				}
				if(mapped) break;
			}
			// Unmapped parameters fall back to the paired input's default value; arrays, models
			// and object values are abbreviated to placeholders.
			if(!mapped) {
				if(input != null) {
					if(showNamedParameters) {
						str.append(param + ": ", CoderStyler.getGrayStyler());
					}
					if(input.getDefaultValue() != null) {
						Object defaultValue = input.getDefaultValue();
						if(input.isArray()) {
							str.append("[...]");
						} else if(input instanceof GloopModel) {
							str.append("{...}");
						} else if(input instanceof GloopObjectObject) {
							str.append("...");
						} else if(input instanceof GloopString) {
							// Escaped first so control characters show as escape sequences such as
							// \n, then truncated and double-quoted.
							String value = "\"" + truncateExpression(StringEscapeUtils.escapeJava(
								defaultValue.toString())) + "\"";
							str.append(value, CoderStyler.getColorStyler(CoderUIPlugin.getColor(
								"CODER_COLOR_STRING")));
						} else if(input instanceof GloopChar) {
							String value = "'" + defaultValue + "'";
							str.append(value, CoderStyler.getColorStyler(CoderUIPlugin.getColor(
								"CODER_COLOR_STRING")));
						} else if(input instanceof GloopNumber) {
							str.append(truncateExpression(defaultValue.toString()), 
								CoderStyler.getColorStyler(CoderUIPlugin.getColor(
								"CODER_COLOR_NUMBER")));
						} else if(input instanceof GloopBoolean) {
							str.append(defaultValue.toString(), 
								CoderStyler.getColorStyler(CoderUIPlugin.getColor(
								"CODER_COLOR_KEYWORD")));
						} else {
							str.append(defaultValue.toString());
						}
					} else {
						// No default: "null" when names are shown, otherwise the bare type.
						if(showNamedParameters) {
							str.append("null", 
								CoderStyler.getColorStyler(CoderUIPlugin.getColor("CODER_COLOR_KEYWORD")));
						} else {
							str.append(paramType);
						}
					}
				} else {
					// No paired input property exists, so only the type is printed.
					str.append(paramType);
				}
			}
			// Separator between parameters, never after the last one.
			if(paramIter.hasNext()) str.append(", ");
		}
	}
	
	
	/**
	 * Falls back to the invoked service's original comments when the step's own comments are
	 * blank; the cast assumes an invoke observable always wraps an InvokeStep.
	 */
	private String getComments(StepObservable<?> step) {
		String comments = step.getComments();
		if(StringUtils.isBlank(comments) && step instanceof InvokeStepObservable<?>) {
			comments = ((InvokeStep<?>)((InvokeStepObservable<?>)step).getStep()).getOriginalComments();
		}
		return comments;
	}
}
