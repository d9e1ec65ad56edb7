/*
 * Keeps the URL-encoded form fields of a request as a live list of pairs that callers edit in
 * place.
 */
package io.toro.coder.httpclient.request.body;

import io.toro.coder.httpclient.request.pair.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * An application/x-www-form-urlencoded body.
 */
public class FormUrlEncodedBody extends AbstractHttpBody
{
	private List<NameValuePair> data = new ArrayList<>();

	@Override
	public BodyType getBodyType()
	{
		return BodyType.FORM_URLENCODED;
	}

	/**
	 * @return the fields (live list)
	 */
	public List<NameValuePair> getData()
	{
		return data;
	}

	@Override
	public FormUrlEncodedBody clone()
	{
		FormUrlEncodedBody copy = (FormUrlEncodedBody) super.clone();
		// super.clone copies the list reference, so a new list is needed before the pairs are
		// cloned into it.
		copy.data = new ArrayList<>();
		data.forEach(pair -> copy.data.add(pair.clone()));
		return copy;
	}
}
