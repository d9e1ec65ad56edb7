package io.toro.coder.httpclient.request.pair;

/**
 * A name and value of a request: a query or path parameter, a header, a cookie or a form field. A disabled pair is
 * not sent.
 */
public class NameValuePair implements Cloneable
{
	/**
	 * Where the pair goes in the request
	 */
	public enum PairType
	{
		QUERY, PATH, HEADER, COOKIE, FORM
	}

	/**
	 * Whether the value is text or the path of a file to send
	 */
	public enum ValueType
	{
		TEXT, FILE
	}

	private String name;
	private String value;
	/**
	 * The pair type is fixed at construction, so a pair never moves between query, path, header,
	 * cookie and form.
	 */
	private final PairType pairType;
	private ValueType valueType = ValueType.TEXT;
	private String description;
	/**
	 * New pairs are sent; a disabled pair stays listed but is left out.
	 */
	private boolean enabled = true;

	public NameValuePair(String name, String value, PairType pairType)
	{
		this.name = name;
		this.value = value;
		this.pairType = pairType;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public PairType getPairType()
	{
		return pairType;
	}

	public ValueType getValueType()
	{
		return valueType;
	}

	public void setValueType(ValueType valueType)
	{
		this.valueType = valueType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	@Override
	public NameValuePair clone()
	{
		try
		{
			// This shallow copy is independent, because every field is a String, enum or boolean.
			return (NameValuePair) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		// For example "id=7"; a null value shows as "id=null".
		return name + '=' + value;
	}
}
