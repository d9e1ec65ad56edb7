/*
 * Builds styled texts for content assist: documentation for code services and for gloop services,
 * plus a one-line method signature. The documentation is written as Markdown-like text with bold
 * markers, backticks and inline abbr tags. In it, makeType colors each type by the return-type
 * styler's foreground and keeps the full name as the tooltip title. getParamType supplies the
 * shown type of each parameter.
 */
package io.toro.coder.gloop.ui.util;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.ui.util.CoderStyler;
import io.toro.gloop.develop.model.GloopCodeServiceMetadata;
import io.toro.gloop.develop.model.GloopServiceMetadata;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.TextStyle;

public abstract class ContentAssistUtil {

	/**
	 * With a private constructor on an abstract class, no instance can be made; every member is
	 * static.
	 */
	private ContentAssistUtil() {
	}

	/**
	 * Sections follow in a fixed order: comments, class, parameters, returns, throws. Parameters
	 * appear only when the input has children, and returns only when the return type is not
	 * "void".
	 */
	public static StyledString getInfo(GloopCodeServiceMetadata codeMetadata) {
		StyledString text = new StyledString();
		if (codeMetadata.getComments() != null) {
			text.append(codeMetadata.getComments());
			text.append("\n\n");
		}
		text.append("__Class:__\n\n`").append(codeMetadata.getClassName()).append("`\n\n");
		if (!codeMetadata.getInput().children().isEmpty()) {
			text.append("__Parameters:__\n\n");
			Iterator<String> params = codeMetadata.getParameters().iterator();
			Iterator<GloopObject> children = codeMetadata.getInput().children().iterator();
			// Declared parameter types and input children are paired by position. The loop stops
			// at the shorter sequence, so surplus entries of either are not shown. For a model
			// child, the declared type is replaced by getParamType.
			while (params.hasNext() && children.hasNext()) {
				GloopObject param = children.next();
				String paramType = params.next();
				if (param instanceof GloopModel) {
					paramType = getParamType(param);
				}
				text.append("- ");
				makeType(paramType, text);
				text.append(" __");
				// Models show only their name; any other child shows its treeString text.
				text.append(param instanceof GloopModel ? param.getName() : param.treeString());
				text.append("__");
				if (param.getComments() != null) {
					text.append(" ");
					text.append(param.getComments());
				}
				text.append("\n");
			}
			text.append("\n");
		}

		String returnType = codeMetadata.getReturnType(false);
		if (!"void".equals(returnType)) {
			text.append("__Returns:__");
			text.append("\n\n");
			makeType(returnType, text);
			// Only the first output property's comment is added after the type, and only if it is
			// not blank.
			if (!codeMetadata.getOutput().getGloopProperties().isEmpty()) {
				String comments = codeMetadata.getOutput().getGloopProperties().get(0).getComments();
				if (StringUtils.isNotBlank(comments)) {
					text.append(" ");
					text.append(comments);
				}
			}
			text.append("\n\n");
		}
		if (!codeMetadata.getExceptions().isEmpty()) {
			text.append("__Throws:__\n\n");
			// Each declared exception becomes a "- " entry followed by its colored type.
			codeMetadata.getExceptions().forEach(ex -> {
				text.append("- ");
				makeType(ex, text);
			});
		}
		return text;
	}

	/**
	 * Unlike the code-service variant, each input and output child takes its type from
	 * getParamType and shows its name. The returns section lists every output child instead of a
	 * single type.
	 */
	public static StyledString getInfo(GloopServiceMetadata gloopMetadata) {
		StyledString text = new StyledString();
		if (gloopMetadata.getComments() != null) {
			text.append(gloopMetadata.getComments());
			text.append("\n\n");
		}
		text.append("__Name:__\n\n`").append(gloopMetadata.getStringPath()).append("`\n\n");
		if (!gloopMetadata.getInput().children().isEmpty()) {
			text.append("__Parameters:__\n");
			gloopMetadata.getInput().children().forEach(param -> {
				text.append("- ");
				String paramType = getParamType(param);
				makeType(paramType, text);
				text.append(" __");
				text.append(param.getName());
				text.append("__");
				if (param.getComments() != null) {
					text.append(" ");
					text.append(param.getComments());
				}
				text.append("\n");
			});
		}

		String returnType = gloopMetadata.getReturnType(false);
		if (!"void".equals(returnType)) {
			text.append("\n__Returns:__\n\n");
			gloopMetadata.getOutput().children().forEach(param -> {
				text.append("- ");
				String paramType = getParamType(param);
				makeType(paramType, text);
				text.append(" __");
				text.append(param.getName());
				text.append("__");
				if (param.getComments() != null) {
					text.append(" ");
					text.append(param.getComments());
				}
				text.append("\n");
			});
			text.append("\n");
		}

		return text;
	}

	/**
	 * With both flags false for a non-code service, the result has the form name( params ) : Type,
	 * with the name and return type shortened to their last segment.
	 */
	public static StyledString getMethodSignature(GloopServiceMetadata metadata, boolean showClassName,
			boolean prefixReturnType) {
		StyledString text = new StyledString();

		String returnType = CoderResourceUtil.getNameFromNamespace(metadata.getReturnType());
		if (prefixReturnType) {
			text.append(returnType, CoderStyler.getReturnTypeStyler(returnType)).append(' ');
		}

		if (showClassName && metadata instanceof GloopCodeServiceMetadata) {
			text.append(CoderResourceUtil.getNameFromNamespace(((GloopCodeServiceMetadata) metadata).getClassName()))
					.append('.');
		}

		String name = metadata.getName();
		// The name is shortened only when the class name is hidden and the metadata is not
		// code-service metadata.
		if (!showClassName && !(metadata instanceof GloopCodeServiceMetadata)) {
			name = CoderResourceUtil.getNameFromNamespace(name);
		}

		text.append(name).append("( ").append(GloopUtil.getMetadataParameters(metadata)).append(" )");

		if (!prefixReturnType) {
			text.append(" : ").append(returnType, CoderStyler.getReturnTypeStyler(returnType));
		}
		return text;
	}

	/**
	 * A reference model yields its reference string, and any other model yields "GloopModel". A
	 * non-model object yields the short class name of its type.
	 */
	public static String getParamType(GloopObject<?> param) {
		if (param instanceof GloopModel) {
			GloopModel model = (GloopModel) param;
			if (model.isReference()) {
				return model.getReference();
			} else {
				return "GloopModel";
			}
		}
		return CoderResourceUtil.getNameFromNamespace(GloopUtil.getTypeClassName(param));
	}

	/**
	 * The styler is applied to a scratch TextStyle only to read its foreground. For example, red
	 * 255, green 128 and blue 0 give "#ff8000". The full type goes in the title attribute, and the
	 * short name goes in the code span.
	 */
	private static void makeType(String type, StyledString text) {
		StyledString.Styler styler = CoderStyler.getReturnTypeStyler(type);
		TextStyle style = new TextStyle();
		styler.applyStyles(style);
		Color fg = style.foreground;
		String hex = String.format("#%02x%02x%02x", fg.getRed(), fg.getGreen(), fg.getBlue());
		text.append("<abbr style=\"color:");
		text.append(hex);
		text.append("\"");
		text.append(" title=\"");
		text.append(type);
		text.append("\">`");
		text.append(CoderResourceUtil.getNameFromNamespace(type));
		text.append("`</abbr>");
	}

}
