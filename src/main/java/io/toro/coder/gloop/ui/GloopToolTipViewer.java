/*
 * Builds tooltip content for Gloop model elements and decides which elements get a tooltip at all.
 * Both methods branch on the same kinds of target: code or service metadata, steps and Gloop
 * objects. Content is first reduced to a StyledString, then run through Javadoc-to-HTML and
 * Markdown-to-HTML conversion and shown in a preview-only MarkdownViewer inside a zero-margin
 * composite.
 */
package io.toro.coder.gloop.ui;

import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.InvokeCodeStepObservable;
import io.toro.coder.gloop.core.model.InvokeFluxStepObservable;
import io.toro.coder.gloop.core.model.InvokeGloopStepObservable;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.util.ContentAssistUtil;
import io.toro.coder.ui.contentassist.InfoUtil;
import io.toro.coder.ui.control.tooltip.ToolTipViewer;
import io.toro.coder.ui.markdown.MarkdownViewer;
import io.toro.gloop.develop.model.GloopCodeServiceMetadata;
import io.toro.gloop.develop.model.GloopServiceMetadata;
import io.toro.gloop.service.step.invoke.InvokeCodeStep;
import io.toro.gloop.service.step.invoke.InvokeFluxStep;
import io.toro.gloop.service.step.invoke.InvokeGloopStep;
import io.toro.gloop.service.step.invoke.InvokeStep;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class GloopToolTipViewer implements ToolTipViewer {

	@Override
	public Composite createToolTipContentArea(Object target, Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().margins(0, 0).applyTo(area);
		
		StyledString content = null;
		// Checked before GloopServiceMetadata so the code-service overload of getInfo is chosen
		// when a target matches both types.
		if (target instanceof GloopCodeServiceMetadata) {
			content = ContentAssistUtil.getInfo((GloopCodeServiceMetadata) target);
		} else if (target instanceof GloopServiceMetadata) {
			content = ContentAssistUtil.getInfo((GloopServiceMetadata) target);
		} else if (target instanceof StepObservable) {
			String comments = ((StepObservable) target).getComments();
			// A step without its own comments falls back to the info text of the service it
			// invokes, built from metadata converted from the wrapped step; other step kinds keep
			// the blank value.
			if (StringUtils.isBlank(comments)) {
				if (target instanceof InvokeCodeStepObservable) {
					comments = ContentAssistUtil.getInfo(GloopUtil.converToMetadata((InvokeCodeStep) ((StepObservable) target).getStep())).getString();
				} else if (target instanceof InvokeGloopStepObservable) {
					comments = ContentAssistUtil.getInfo(GloopUtil.converToMetadata((InvokeGloopStep) ((StepObservable) target).getStep())).getString();
				} else if (target instanceof InvokeFluxStepObservable) {
					comments = ContentAssistUtil.getInfo(GloopUtil.converToMetadata((InvokeFluxStep) ((StepObservable) target).getStep())).getString();
				}
			}
			// Null comments become an empty string, so every StepObservable yields content and a
			// markdown viewer is still created.
			content = new StyledString(comments == null ? "" : comments);
		} else if (target instanceof GloopObjectObservable) {
			String comments = ((GloopObjectObservable) target).getComments();
			content = new StyledString(comments == null ? "" : comments);
		}
		// Targets of any other type leave content null and get back an empty composite.
		if (content != null) {
			MarkdownViewer markdownViewer = new MarkdownViewer(area, MarkdownViewer.Layout.PREVIEW_ONLY, true, SWT.NONE);
			// Fixed 400-pixel width hint; the height hint is estimated from the unconverted text.
			GridDataFactory.fillDefaults().grab(true, true).hint(400, InfoUtil.estimateHeight(content.getString())).applyTo(markdownViewer);
			area.setBackground(markdownViewer.getBackground());
			markdownViewer.setMarkdown(InfoUtil.markdownToHtml(InfoUtil.javadocToHtml(content.getString())));
		}
		return area;
	}

	@Override
	public boolean hasToolTip(Object target) {
		if (target instanceof StepObservable) {
			String comments = ((StepObservable) target).getComments();
			// Invoke steps with blank comments still get a tooltip if the step's original comments
			// are non-blank or its input or output model has children.
			if (target instanceof InvokeStepObservable && StringUtils.isBlank(comments)) {
				InvokeStepObservable<?> step = (InvokeStepObservable<?>) target;
				return (StringUtils.isNotBlank(((InvokeStep) step.getStep()).getOriginalComments())) ||
					step.getInputModel().hasChildren() || step.getOutputModel().hasChildren();
			}
			return StringUtils.isNotBlank(comments);
		} else if (target instanceof GloopObjectObservable) {
			String comments = ((GloopObjectObservable) target).getComments();
			return StringUtils.isNotBlank(comments);
		} else if ((target instanceof GloopCodeServiceMetadata) || 
			(target instanceof GloopServiceMetadata)) {
			// Service metadata always qualifies, since createToolTipContentArea builds its content
			// from getInfo rather than from comments.
			return true;
		}
		return false;
	}

}
