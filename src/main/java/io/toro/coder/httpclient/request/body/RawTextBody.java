package io.toro.coder.httpclient.request.body;

/**
 * A text body, sent with the content type of its {@link Type}.
 */
public class RawTextBody extends AbstractHttpBody
{
	/**
	 * The kinds of text, each with its content type
	 */
	public enum Type
	{
		/**
		 * Each kind carries the content type it is sent with: JSON goes as application/json.
		 */
		RAW("text/plain"), JSON("application/json"), XML("application/xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		private final String contentType;

		Type(String contentType)
		{
			this.contentType = contentType;
		}

		public String getContentType()
		{
			return contentType;
		}
	}

	/**
	 * The text starts empty rather than null, so a new body has no text.
	 */
	private String rawText = ""; //$NON-NLS-1$
	private Type type = Type.RAW;

	@Override
	public BodyType getBodyType()
	{
		return BodyType.RAW_TEXT;
	}

	public String getRawText()
	{
		return rawText;
	}

	public void setRawText(String rawText)
	{
		this.rawText = rawText;
	}

	public Type getType()
	{
		return type;
	}

	public void setType(Type type)
	{
		this.type = type;
	}
}
