/*
 * Answers the platform's expression property tests for a GloopMapper receiver. Most tests look at
 * the first element selected in the mapper's output tree, and two look at which control has focus.
 * Any other receiver or property name gives false.
 */
package io.toro.coder.gloop.ui.mapper;

import io.toro.coder.gloop.core.model.DeclaredVariableObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.util.GloopUtil;

import java.util.Arrays;

import org.eclipse.core.expressions.PropertyTester;

public class GloopMapperTester extends PropertyTester {

	public static final String IS_SET_STEP_SELECTED = "isSetStepSelected";
	public static final String IS_UNLOADED_PROPRETY_SELECTED = "isUnloadedPropertySelected";
	public static final String IS_DECLARED_VARIABLE_SELECTED = "isDeclaredVariableSelected";
	public static final String IS_PROPERTY_DECLARED_IN_STEP = "isPropertyDeclaredInStep";
	public static final String IS_ALLOW_DECLARED_PROPERTIES = "isAllowDeclaredProperties";
	public static final String IS_OUTPUT_TREE_SELECTED = "isOutputTreeSelected";
	public static final String IS_LINE_VIEWER_SELECTED = "isLineViewerSelected";
	
	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if(receiver instanceof GloopMapper) {
			var mapper = (GloopMapper)receiver;
			switch(property) {
			case IS_SET_STEP_SELECTED:
				return isSetStepSelected(mapper);
			case IS_UNLOADED_PROPRETY_SELECTED:
				return isUnloadedPropertySelected(mapper);
			case IS_DECLARED_VARIABLE_SELECTED:
				return isDeclaredVariableSelected(mapper);
			case IS_PROPERTY_DECLARED_IN_STEP:
				return isPropertyDeclaredInStep(mapper);
			case IS_ALLOW_DECLARED_PROPERTIES:
				return mapper.isAllowDeclaredProperties();
			case IS_OUTPUT_TREE_SELECTED:
				return mapper.getOutputViewer().getTree().isFocusControl();
			case IS_LINE_VIEWER_SELECTED:
				// only rejected when the output tree holds the focus instead of the line viewer
				if(!mapper.getLineViewer().getControl().isFocusControl() && mapper.getOutputViewer().getTree().isFocusControl())
					return false;
				
				// True also when neither the line viewer nor the output tree has focus.
				return true;
			}
		}
		
		return false;
	}
	
	private boolean isSetStepSelected(GloopMapper mapper) {
		// The first selected element is cast directly, so the output tree is expected to hold
		// gloop objects; no selection gives false.
		var selection = (GloopObjectObservable<?>)mapper.getOutputViewer().getStructuredSelection().getFirstElement();
		
		// True when the mapper's line steps contain a set step for the selected output object.
		if(selection != null && GloopUtil.findSetStep(mapper.getLineSteps(), selection).isPresent())
			return true;
		
		return false;
	}
	
	private boolean isUnloadedPropertySelected(GloopMapper mapper) {
		var selection = (GloopObjectObservable<?>)mapper.getOutputViewer().getStructuredSelection().getFirstElement();
		
		if(selection == null)
			return false;
		
		String[] objPath = GloopUtil.getPath(selection, false);
		// Compares the selected object's path element by element against each removed-variable
		// path of the mapper's input; for example, ["a","b"] matches only ["a","b"], not ["a"].
		return mapper.getInput().getRemovedVariables().stream().anyMatch(path -> Arrays.equals(path, objPath));
	}
	
	private boolean isDeclaredVariableSelected(GloopMapper mapper) {
		var selection = (GloopObjectObservable<?>)mapper.getOutputViewer().getStructuredSelection().getFirstElement();
		
		// Requires the selection to descend from a declared variable and not itself be a reference
		// property.
		if(selection != null 
				&& GloopUtil.isDeclaredVariableDescendant(selection)
				&& !selection.isReferenceProperty())
			return true;	
		
		return false;
	}
	
	private boolean isPropertyDeclaredInStep(GloopMapper mapper) {
		var selection = (GloopObjectObservable<?>)mapper.getOutputViewer().getStructuredSelection().getFirstElement();
		
		if(selection == null)
			return false;
		
		// Finds the declared variable that contains the selection; the result is true only when
		// the mapper input's own declared variables contain it.
		DeclaredVariableObservable declaredVariable = GloopUtil.getDeclaredVariableParent(selection);
		if(declaredVariable == null)
			return false;
		
		return mapper.getInput().getDeclaredVariables().contains(declaredVariable);
	}
}
