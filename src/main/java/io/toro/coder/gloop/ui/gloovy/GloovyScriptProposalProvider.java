/*
 * Supplies Groovy content-assist property proposals drawn from a Gloop model instead of from
 * compiled types. The public entry passes to computePropertyProposals, which proceeds in three
 * steps. First, it takes the context model from the active shell's "contextModel" data. Second, it
 * resolves the model being completed into, either from ClassNode metadata or by walking the dotted
 * completion expression. Third, it proposes each child property whose name starts with the typed
 * prefix. Each resulting JDT proposal gets maximum relevance and is wrapped in
 * DelegatingJavaCompletionProposal, with a type icon and styled hover text. New field and method
 * proposals are not offered.
 */
package io.toro.coder.gloop.ui.gloovy;

import io.toro.coder.gloop.core.gloovy.ASTUtil;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.util.GloopContextUtil;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.gloop.ui.modelviewer.property.GloopObjectPropertySource;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.util.CoderStyler;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.PropertyNode;
import org.codehaus.groovy.eclipse.codeassist.processors.IProposalProvider;
import org.codehaus.groovy.eclipse.codeassist.proposals.GroovyPropertyProposal;
import org.codehaus.groovy.eclipse.codeassist.proposals.IGroovyProposal;
import org.codehaus.groovy.eclipse.codeassist.requestor.ContentAssistContext;
import org.eclipse.jdt.internal.ui.text.java.AbstractJavaCompletionProposal;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposal;
import org.eclipse.jdt.ui.text.java.JavaContentAssistInvocationContext;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class GloovyScriptProposalProvider implements IProposalProvider {

	@Override
	public List<String> getNewFieldProposals(final ContentAssistContext context) {
		return null;
	}

	@Override
	public List<MethodNode> getNewMethodProposals(final ContentAssistContext context) {
		return null;
	}

	@Override
	public List<IGroovyProposal> getStatementAndExpressionProposals(final ContentAssistContext context, 
			final ClassNode completionType, final boolean isStatic, final Set<ClassNode> categories) {
		
		final List<IGroovyProposal> proposals = new ArrayList<>();
		computePropertyProposals(proposals, context, completionType, isStatic, categories);
		
		return proposals;
	}
	
	private void computePropertyProposals(final List<IGroovyProposal> proposals, final ContentAssistContext context, final ClassNode completionType,
			final boolean isStatic, final Set<ClassNode> categories) {

		// Without a context model on the active shell nothing is proposed, and the list stays
		// empty.
		final GloopModel contextModel = getContextModel(context);

		if (contextModel != null) {

			final GloopModel targetModel = getTargetModel(completionType, context, contextModel);

			if (targetModel != null) {

				for (final GloopObject<?> gloopObject : targetModel.getGloopProperties()) {
	
					// The match is a case-sensitive prefix test, so an empty completion expression
					// matches every property of the target model.
					if (gloopObject.getName().startsWith(context.completionExpression)) {
						// A synthetic public property typed by ASTUtil.getClassType and declared
						// on GloopModel lets the standard Groovy property proposal render it;
						// initializer, getter and setter are all null.
						final PropertyNode propertyNode = new PropertyNode(gloopObject.getName(), Modifier.PUBLIC, ASTUtil.getClassType(gloopObject), new ClassNode(GloopModel.class), null, null, null);
						propertyNode.setDeclaringClass(new ClassNode(GloopModel.class));
						
						proposals.add(new GroovyPropertyProposal(propertyNode, "Gloovy") {
							@Override
							public IJavaCompletionProposal createJavaProposal(final ContentAssistContext context, final JavaContentAssistInvocationContext javaContext) {
								AbstractJavaCompletionProposal javaProposal;
								// The superclass may return null; in that case null is passed back
								// unwrapped rather than building a delegate around it.
								if ((javaProposal = (AbstractJavaCompletionProposal) super.createJavaProposal(context, javaContext)) != null) {
									// Integer.MAX_VALUE places these entries above ordinary
									// proposals when sorting by relevance, and the wrapper
									// forwards getRelevance, so the value is kept.
									javaProposal.setRelevance(Integer.MAX_VALUE);
									return makeDelegateProposal(javaProposal, gloopObject);
								}
								return javaProposal;
							}
						});
					}
				}
				
				return;
			}
		}
	}
	
	/**
	 * Builds hover text from the object's comments, when present, followed by two blank line
	 * breaks, then one line per property descriptor. Each line has a bold display name, a colon
	 * and the value. The name, alias and comments descriptors are skipped because the name is
	 * already shown and comments are printed first.
	 */
	private StyledString getObjectAdditionalInfo(final GloopObject<?> gloopObject) {
		final StyledString info = new StyledString();
		
		final String comments = gloopObject.getComments();
		// isNotBlank skips null, empty and whitespace-only comments, so no leading blank lines
		// appear for uncommented objects.
		if (StringUtils.isNotBlank(comments)) {
			info.append(gloopObject.getComments()).append("\n\n");
		}
		
		final GloopObjectPropertySource propertySource = new GloopObjectPropertySource();
		propertySource.setGloopResolver(CoderGloopResolver.empty());
		// The object is wrapped in an observable built with an empty resolver purely so the
		// property source can describe and read it.
		propertySource.setSource(GloopObservableFactory.make(CoderGloopResolver.empty(), false, null, gloopObject));
		
		for (final IPropertyDescriptor descriptor : propertySource.getPropertyDescriptors()) {
			final Object id = descriptor.getId();
			
			if (!("name".equals(id) || "alias".equals(id) || "comments".equals(id))) {
				final String displayName = descriptor.getDisplayName();
				final Object value = propertySource.getPropertyValue(id);
				// String.valueOf renders a null value as "null"; a descriptor's label provider,
				// when present, supplies the text instead.
				String displayValue = String.valueOf(value);
				final ILabelProvider labelProvider = descriptor.getLabelProvider();
				if (labelProvider != null) {
					displayValue = labelProvider.getText(value);
				}
				info.append(displayName, CoderStyler.getBoldStyler()).append(": ").append(displayValue).append("\n");
			}
		}
		return info;
	}
	
	/**
	 * Finds the model whose properties should be proposed, returning null when none applies, which
	 * means no proposals.
	 */
	private GloopModel getTargetModel(final ClassNode completionType, final ContentAssistContext context, final GloopModel contextModel) {
		// A ClassNode named after GloopModel that carries "gloopObject" metadata identifies the
		// model directly and skips the path walk.
		if (completionType != null && completionType.getName().equals(GloopModel.class.getName()) && completionType.getNodeMetaData().containsKey("gloopObject")) {
			return (GloopModel) completionType.getNodeMetaData("gloopObject");
		}
		
		String targetPropPath = context.getQualifiedCompletionExpression();
		// Traced examples: "$address.ci" becomes "address.ci", which is split into
		// ["address","ci"] and trimmed to ["address"]. "address." keeps ["address"] because split
		// drops the trailing empty token. "na" is a single segment, so the context model itself is
		// returned.
		if (targetPropPath.startsWith("$")) {
			targetPropPath = targetPropPath.substring(1, targetPropPath.length());
		}
		
		// Index expressions are removed, so "items[0].na" is treated as "items.na" and array
		// elements resolve like their declared property.
		targetPropPath = targetPropPath.replaceAll("\\[[^\\]]*\\]", "");
		
		final boolean searchForParent = !targetPropPath.endsWith(".");
		String[] path = targetPropPath.split("\\.");
		if (path.length == 1 && searchForParent) {
			return contextModel;
		}
		if (searchForParent) {
			// When completing a partial name, the last segment is the prefix being typed, not a
			// model, so it is dropped before the lookup.
			path = Arrays.copyOfRange(path, 0, path.length - 1);
		}
		// The lookup starts at segment 0 with an empty resolver; a match that is a leaf rather
		// than a GloopModel gives null.
		final Optional<GloopObject<?>> match = GloopContextUtil.findGloopObject(CoderGloopResolver.empty(), contextModel, path, 0);
		if (match.isPresent()) {
			final GloopObject<?> gloopObject = match.get();
			if (gloopObject instanceof GloopModel) {
				return (GloopModel) gloopObject;
			}
		}
		return null;
	}
	
	private GloopModel getContextModel(final ContentAssistContext context) {
		// The model is taken from UI state rather than from the content-assist context, which is
		// unused here; a missing active shell or foreign data yields null.
		final Display display = Display.getDefault();
		
		if (display != null) {
			final Shell activeShell = display.getActiveShell();
			final Object data = activeShell == null ? null : activeShell.getData("contextModel");
			if (data instanceof GloopModelObservable) {
				return ((GloopModelObservable) data).getGloopObject();
			}
		}

		return null;
	}
	
	private DelegatingJavaCompletionProposal makeDelegateProposal(final AbstractJavaCompletionProposal javaProposal, final GloopObject<?> gloopObject) {
		// The icon follows the object's type, and array objects get an array overlay in the
		// bottom-right corner.
		Image image = GloopUIPlugin.getObjectTypeImage(gloopObject.getType());
		if (gloopObject.isArray()) {
			image = CoderUIPlugin.getImageWithOverlay(image, Images.ARRAY_OVERLAY, IDecoration.BOTTOM_RIGHT );
		}
		return new DelegatingJavaCompletionProposal(javaProposal,
				getObjectAdditionalInfo(gloopObject),
				image);
	}
	
}
