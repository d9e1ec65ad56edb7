package io.toro.coder.gloop.core.contenttype;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.gloop.service.GloopService;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.content.IContentDescriber;
import org.eclipse.core.runtime.content.IContentDescription;

/**
 * Describes .gloop files: valid for any of them, with the property {@link #PLAIN_GLOOP_CONTENT_TYPE} true for a
 * plain Gloop service, a file whose JSON "type" is absent or "gloop" (or that can't be read), false for a service of
 * another type (e.g. "customSql").
 */
public class PlainGloopServiceContentDescriber implements IContentDescriber
{
	public static final QualifiedName PLAIN_GLOOP_CONTENT_TYPE = new QualifiedName("io.toro.coder.gloop.core", //$NON-NLS-1$
		"plainGloopService"); //$NON-NLS-1$

	private static final ObjectMapper JSON = new ObjectMapper();

	@Override
	public int describe(InputStream contents, IContentDescription description) throws IOException
	{
		// The content is read only when the property is requested. VALID is returned either way,
		// since every .gloop file has this content type.
		if (description != null && description.isRequested(PLAIN_GLOOP_CONTENT_TYPE))
		{
			description.setProperty(PLAIN_GLOOP_CONTENT_TYPE, isPlain(contents));
		}
		return VALID;
	}

	@Override
	public QualifiedName[] getSupportedOptions()
	{
		return new QualifiedName[] { PLAIN_GLOOP_CONTENT_TYPE };
	}

	private static Boolean isPlain(InputStream contents)
	{
		String type;
		try
		{
			JsonNode node = JSON.readTree(contents);
			// An empty file or JSON that is not an object yields no "type" node and counts as
			// plain.
			JsonNode typeNode = node == null ? null : node.get("type"); //$NON-NLS-1$
			// A "type" that is not text, e.g. a number, counts as absent.
			type = typeNode == null || !typeNode.isTextual() ? null : typeNode.asText();
		}
		catch (IOException | RuntimeException e)
		{
			// Unreadable or malformed content counts as plain rather than failing the description.
			type = null;
		}
		// Compared with the type of a new GloopService rather than a literal.
		return type == null || new GloopService().getType().equals(type) ? Boolean.TRUE : Boolean.FALSE;
	}
}
