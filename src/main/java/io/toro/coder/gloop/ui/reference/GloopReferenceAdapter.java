/*
 * Turns elements picked in the gloop editors into Reference objects, and opens such references
 * again in the workbench. getReference and isReference first reduce a structured selection to its
 * first element, then branch on the element's type. For a gloop object, rules are tried in a fixed
 * order: a variable declared by another step, then a property of an invoke step's input or output,
 * then a property of the enclosing service's input or output, and last a property of a referenced
 * model. openReference finds the reference's file in the active resource's project, opens an
 * editor, and hands off to a select method chosen by reference type. Code references with no file
 * are shown in the navigator tree instead.
 */
package io.toro.coder.gloop.ui.reference;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.api.CoderDirectory;
import io.toro.coder.gloop.core.GloopCoreConstants;
import io.toro.coder.gloop.core.indexing.GloopResourceMetadataCache;
import io.toro.coder.gloop.core.model.AbstractGloopServiceObservable;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.DeclaredVariableObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeGloopStepObservable;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.InvokeableContextObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.MapStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.util.GloopContextUtil;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.editor.GloopModelEditor;
import io.toro.coder.gloop.ui.editor.GloopServiceEditor;
import io.toro.coder.gloop.ui.mapper.MapperView;
import io.toro.coder.gloop.ui.modelviewer.GloopModelViewer;
import io.toro.coder.gloop.ui.serviceviewer.GloopServiceViewer;
import io.toro.coder.gloop.ui.serviceviewer.IOView;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.ui.search.declaration.DeclarationUtil;
import io.toro.coder.integrate.ui.search.reference.Reference;
import io.toro.coder.integrate.ui.search.reference.ReferenceAdapter;
import io.toro.coder.ui.navigator.CoderNavigator;
import io.toro.coder.ui.util.WorkbenchUtil;
import io.toro.gloop.service.step.invoke.InvokeCodeStep;
import io.toro.gloop.service.step.invoke.InvokeFluxStep;
import io.toro.gloop.service.step.invoke.InvokeGloopStep;
import io.toro.gloop.service.step.invoke.InvokeStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Has no fields, so every call works only from its arguments and the current workbench state.
 */
public class GloopReferenceAdapter implements ReferenceAdapter {

	public GloopReferenceAdapter() {
		
	}
	
	@Override
	public Reference getReference(Object element) {
		// Only the first selected element is looked at; any others in the selection are ignored.
		if(element instanceof IStructuredSelection) {
			element = ((IStructuredSelection)element).getFirstElement();
		}
		if(element instanceof InvokeStepObservable) {
			return getReference((InvokeStepObservable<?>)element);
		}else if(element instanceof MapStepObservable) {
			return getReference((MapStepObservable)element);
		}else if(element instanceof GloopObjectObservable) {
			return getReference((GloopObjectObservable<?>)element);
		}
		// Elements matching none of the three types give no reference.
		return null;
	}
	
	@Override
	public boolean isReference(Object element) {
		if(element instanceof IStructuredSelection) {
			element = ((IStructuredSelection)element).getFirstElement();
		}
		if(element instanceof GloopObjectObservable) {
			GloopObjectObservable<?> gloopObj = (GloopObjectObservable<?>)element;
			// Names in the gloop keyword set are never references, even when a later rule would
			// match them.
			if(GloopCoreConstants.GLOOP_KEYWORDS.contains(gloopObj.getName())){return false;}
			if(gloopObj.isReferenceProperty()) {return true;}
			if(gloopObj instanceof GloopModelObservable && ((GloopModelObservable)gloopObj).isReferenceModel()) {return true;}
			
			// For an object inside an invokable's context, the answer depends on where its
			// enclosing variable was declared.
			GloopModelObservable rootModel = GloopUtil.getRootModel(gloopObj);
			if(rootModel instanceof InvokeableContextObservable) {
				InvokeableContextObservable context = (InvokeableContextObservable)rootModel;
				DeclaredVariableObservable declaredVar = GloopUtil.getDeclaredVariableParent(gloopObj, true);
				// A declared variable counts only when a step other than the one owning this
				// context declared it; a variable from the owning step is local.
				if(declaredVar != null) {
					if(declaredVar.getParentStep() != context.getParentInvokeable()) {
						return true;
					}else {
						return false;
					}
				}
				// With no declared variable, context properties count unless the context's owner
				// is a gloop service itself.
				return !(context.getParentInvokeable() instanceof AbstractGloopServiceObservable);
			}
		}else if(element instanceof InvokeStepObservable) {
			// An invoke step is a reference whatever kind of target it calls.
			return true;
		}
		return false;
	}

	@Override
	public void openReference(Reference reference) {
		// Nothing happens without an active resource; the file lookup is limited to that
		// resource's project.
		WorkbenchUtil.getActiveResource()
			.map(IResource::getProject)
			.ifPresent(project -> {
				Optional<IFile> file = DeclarationUtil.findFile(project.getName(), reference);
				if(file.isPresent()) {
					WorkbenchUtil.openEditor(new FileEditorInput(file.get())).ifPresent(editor -> {
						// The follow-up selection depends on both the reference type and the
						// editor type; on a mismatch the editor stays open with nothing selected.
						if(reference instanceof DeclaredVariableReference && editor instanceof GloopServiceEditor) {
							selectDeclaredVariable((GloopServiceEditor)editor, (DeclaredVariableReference)reference);
						}else if(reference instanceof GloopServiceIOReference) {
							GloopServiceIOReference ioReference = (GloopServiceIOReference)reference;
							// IO properties are selected in the IO view, not in the editor, so the
							// editor type is not checked here.
							selectIOProperty(ioReference.getPropertyPath(), ioReference.isInput());
						}else if(reference instanceof ModelPropertyReference && editor instanceof GloopModelEditor) {
							selectModelProperty((GloopModelEditor)editor, (ModelPropertyReference)reference);
						}
					});
				}else if(reference instanceof InvokeCodeReference) {
					selectCodeMetadata(project, (InvokeCodeReference)reference);
				}
			});
	}
	
	/**
	 * Maps the step's target to a reference: a gloop call by service name, a code call by class
	 * and method signature, a flux call by namespace; any other step kind gives null.
	 */
	public Reference getReference(InvokeStepObservable<?> invokeStep) {
		InvokeStep step = invokeStep.getStep();
		if(step instanceof InvokeGloopStep) {
			InvokeGloopStep invokeGloopStep = (InvokeGloopStep)step;
			return new Reference(invokeGloopStep.getName(), "gloop");
		}else if(step instanceof InvokeCodeStep) {
			InvokeCodeStep invokeCodeStep = (InvokeCodeStep)step;
			// Class names that start with the fixed package prefix are typed code and all others
			// groovy; for example a class named my.pkg.Util becomes groovy.
			String type = (invokeCodeStep.getClassName().startsWith("io.toro.integrate")) ? "code" : "groovy";
			// The class name is used both as the reference namespace and as the class field.
			return new InvokeCodeReference(invokeCodeStep.getClassName(), type, invokeCodeStep.getClassName(), invokeCodeStep.getMethodName(), invokeCodeStep.getParameters());
		}else if(step instanceof InvokeFluxStep) {
			InvokeFluxStep invokeFluxStep = (InvokeFluxStep)step;
			return new Reference(invokeFluxStep.getNamespace(), "flux");
		}
		return null;
	}
	
	/**
	 * Gives null unless the object is a reference model or a reference property.
	 */
	public ModelPropertyReference getModelPropertyReference(GloopObjectObservable<?> gloopObject) {
		String[] propertyPath = GloopUtil.getPath(gloopObject, false);
		if(gloopObject instanceof GloopModelObservable) {
			GloopModelObservable gloopModel = (GloopModelObservable)gloopObject;
			if(gloopModel.isReferenceModel()) {
				// A reference model points at its whole target model, so the path is empty.
				return new ModelPropertyReference(gloopModel.getReference(), new String[0]);
			}
		}
		if(gloopObject.isReferenceProperty()) {
			GloopModelObservable refModel = GloopUtil.getRootReferenceModel(gloopObject);
			String[] refModelPath = GloopUtil.getPath(refModel, false);
			// The object's path is cut to the part below the reference model's own path; for
			// example object path [a, b, c] with the reference model at [a] gives [b, c] within
			// that model.
			return new ModelPropertyReference(refModel.getReference(), Arrays.copyOfRange(propertyPath, refModelPath.length, propertyPath.length));
		}
		return null;
	}
	
	private Reference getReference(GloopObjectObservable<?> gloopObject) {
		// Objects outside an invokable context skip straight to the model-property rule at the
		// end.
		GloopModelObservable rootModel = GloopUtil.getRootModel(gloopObject);
		if(rootModel instanceof InvokeableContextObservable) {
			InvokeableContextObservable context = (InvokeableContextObservable)rootModel;
			String[] propertyPath = GloopUtil.getPath(gloopObject, false);
			GloopServiceObservable gloopService = GloopUtil.getGloopService(context.getParentInvokeable());
			// The same empty resolver is passed to every path lookup in this method.
			CoderGloopResolver gloopResolver = CoderGloopResolver.empty();
			DeclaredVariableObservable declaredVar = GloopUtil.getDeclaredVariableParent(gloopObject, true);
			// A variable declared by another step is identified by that step's line number in the
			// service; selectDeclaredVariable later finds the step again by this number.
			if(declaredVar != null && context.getParentInvokeable() != declaredVar.getParentStep()) {
				return new DeclaredVariableReference(gloopService.getName(), declaredVar.getParentStep().getLineNumber(), propertyPath);
			}
			if(context.getParentInvokeable() instanceof InvokeStepObservable) {
				@SuppressWarnings("unchecked")
				InvokeStepObservable<InvokeStep> invokeStep = (InvokeStepObservable<InvokeStep>)context.getParentInvokeable();
				boolean fromInput = false;
				boolean fromOutput = false;
				// The path is tried in the invoke step's input model first and in its output only
				// if that fails, and the found object must be this very object, not just one at
				// the same path.
				Optional<GloopObjectObservable<?>> testGloopObject = GloopContextUtil.findGloopObject(gloopResolver, invokeStep.getInputModel(), propertyPath, 0);
				fromInput = testGloopObject.isPresent() && testGloopObject.get() == gloopObject;
				if(!fromInput) {
					testGloopObject = GloopContextUtil.findGloopObject(gloopResolver, invokeStep.getOutputModel(), propertyPath, 0);
					fromOutput = testGloopObject.isPresent() && testGloopObject.get() == gloopObject;
				}
				if(fromInput || fromOutput) {
					// Gloop invokes point at a property of the called service's input or output;
					// other invoke kinds reference the invoked target as a whole.
					if(invokeStep instanceof InvokeGloopStepObservable) {
						return new GloopServiceIOReference(((InvokeGloopStepObservable)invokeStep).getStep().getName(), propertyPath, fromInput);
					}else {
						// Can be null for step kinds the invoke-step overload does not cover.
						return getReference(invokeStep);
					}
				}
			}
			// Contexts of inner steps fall back to the service's own input, then its output; here
			// a path match is enough, with no identity check.
			if(context.getParentInvokeable() != gloopService) {
				if(GloopContextUtil.findGloopObject(gloopResolver, gloopService.getInputModel(), propertyPath, 0).isPresent()) {
					return new GloopServiceIOReference(gloopService.getName(), propertyPath, true);
				}
				if(GloopContextUtil.findGloopObject(gloopResolver, gloopService.getOutputModel(), propertyPath, 0).isPresent()) {
					return new GloopServiceIOReference(gloopService.getName(), propertyPath, false);
				}
			}
		}
		// Reached when no context rule produced a reference; may also be null.
		return getModelPropertyReference(gloopObject);
	}
	
	
	
	/**
	 * Rebuilds the navigator tree path project, core folder, Services directory, each package
	 * folder, service group and method, then selects it.
	 */
	private void selectCodeMetadata(IProject project, InvokeCodeReference reference) {
		GloopResourceMetadataCache metadataCache = CoderServiceUtil.getBundleService(GloopResourceMetadataCache.class);
		// The class name is split on dots: the last segment is the service group and the rest form
		// the folder path; for example a.b.Util gives group Util under folder a/b.
		String[] pathSegments = reference.getNamespace().split("\\.");
		String serviceGroupName = pathSegments[pathSegments.length-1];
		String servigeGroupPath;
		if(pathSegments.length > 1) {
			servigeGroupPath = String.join("/", Arrays.copyOf(pathSegments, pathSegments.length-1));
		}else {
			servigeGroupPath = "io/toro/integrate";
		}
		// For project P and folder path a/b this gives /P/core/Services/a/b.
		String location = String.format("/%s/core/Services/%s", project.getName(), servigeGroupPath);
		// Nothing is selected when the metadata cache has no matching method for this name and
		// parameter list.
		metadataCache.findMethod(location, serviceGroupName, reference.getMethodName(), reference.getParams()).ifPresent(method -> {
			List<Object> treePath = new ArrayList<>();
			treePath.add(project);
			treePath.add(project.getFolder("core"));
			CoderDirectory servicesDir = metadataCache.getCoreServices(new IntegrateInstance(project.getName(), ""));
			treePath.add(servicesDir);
			String[] tokens = servigeGroupPath.split("/");
			CoderDirectory parentDir = servicesDir;
			// Each folder token moves one level down from the Services directory, and every
			// directory passed is added so the tree path follows the navigator's hierarchy.
			for(int i = 0, max = tokens.length; i < max; i++) {
				parentDir = (CoderDirectory)parentDir.getChild(tokens[i]);
				treePath.add(parentDir);
			}
			metadataCache.findServiceGroup(location, serviceGroupName).ifPresent(serviceGroup -> {
				treePath.add(serviceGroup);
				treePath.add(method);
				// The navigator is taken from an open view, or else from showing it; if neither
				// gives a view, nothing is selected.
				IViewPart part = WorkbenchUtil.findView(CoderNavigator.class.getName(), true).orElse(WorkbenchUtil.showView(CoderNavigator.class.getName()).orElse(null));
				if(part == null) {return;}
				CoderNavigator navigator = (CoderNavigator)part;
				navigator.getCommonViewer().setSelection(new TreeSelection(new TreePath(treePath.toArray())));
			});
		});
	}
	
	/**
	 * Selects the declaring step by its stored line number, then selects the variable in the
	 * mapper view's output tree for that step.
	 */
	private void selectDeclaredVariable(GloopServiceEditor editor, DeclaredVariableReference reference) {
		GloopServiceViewer serviceViewer = editor.getGloopServiceViewer();
		Optional<StepObservable<?>> refStep = GloopUtil.findStepByLine((InvokeableObservable<?>) serviceViewer.getGloopService(), reference.getLineNumber(), -1);
		if(refStep.isPresent()) {
			serviceViewer.getViewer().setSelection(new StructuredSelection(refStep.get()));
			WorkbenchUtil.findView(MapperView.class.getName(), true).ifPresent(view -> {
				if(view instanceof MapperView) {
					MapperView mapperView = (MapperView)view;
					GloopModelViewer modelViewer = null;
					// Map steps are searched in the map step mapper's output and invoke steps in
					// the output mapper's output; for other step kinds only the step is selected.
					if(refStep.get() instanceof MapStepObservable) {
						modelViewer = mapperView.getMapStepMapper().getOutputViewer();
					}else if(refStep.get() instanceof InvokeStepObservable) {
						modelViewer = mapperView.getOutputMapper().getOutputViewer();
					}
					if(modelViewer != null) {
						Optional<GloopObjectObservable<?>> refGloopObject = GloopContextUtil.findGloopObject(modelViewer.getGloopResolver(), modelViewer.getGloopModel(), reference.getPropertyPath(), 0);
						if(refGloopObject.isPresent()) {
							modelViewer.getViewer().setSelection(new StructuredSelection(refGloopObject.get()));
							Tree tree = modelViewer.getTree();
							// The focus call is queued with asyncExec and runs later on the
							// display's thread.
							modelViewer.getTree().getDisplay().asyncExec(() -> tree.setFocus());
						}
					}
				}
				
			});
		}
	}
	
	/**
	 * Picks the input or output viewer of the IO view and selects the object at the path; does
	 * nothing if the view is not found or no object matches the path.
	 */
	public void selectIOProperty(String[] propertyPath, boolean input) {
		WorkbenchUtil.findView(IOView.class.getName(), true).ifPresent(view -> {
			if(view instanceof IOView) {
				IOView ioView = (IOView)view;
				GloopModelViewer modelViewer = (input) ? ioView.getInputViewer() : ioView.getOutputViewer();
				GloopContextUtil.findGloopObject(modelViewer.getGloopResolver(), modelViewer.getGloopModel(), propertyPath, 0).ifPresent(gloopObj -> {
					// Both the selection and the focus are queued together to run later on the
					// display's thread.
					modelViewer.getDisplay().asyncExec(() -> {
						modelViewer.getViewer().setSelection(new StructuredSelection(gloopObj));
						modelViewer.getTree().setFocus();
					});
				});
			}
		});
	}
	
	/**
	 * Selects the property at the reference's path in the model editor's tree; nothing happens if
	 * no object matches that path.
	 */
	private void selectModelProperty(GloopModelEditor editor, ModelPropertyReference reference) {
		GloopModelViewer modelViewer = editor.getGloopModelViewer();
		GloopContextUtil.findGloopObject(modelViewer.getGloopResolver(), modelViewer.getGloopModel(), reference.getPropertyPath(), 0).ifPresent(gloopObj -> {
			modelViewer.getViewer().setSelection(new StructuredSelection(gloopObj));
			modelViewer.getTree().setFocus();
		});
	}
}
