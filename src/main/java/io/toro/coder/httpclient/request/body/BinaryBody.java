package io.toro.coder.httpclient.request.body;

/**
 * A body of the content of a file.
 */
public class BinaryBody extends AbstractHttpBody
{
	/**
	 * The path of the file whose content is sent, not the content itself.
	 */
	private String filePath;

	@Override
	public BodyType getBodyType()
	{
		return BodyType.BINARY;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}
}
