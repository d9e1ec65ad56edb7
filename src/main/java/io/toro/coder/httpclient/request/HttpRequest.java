/*
 * Holds the editable state of one HTTP client request as a plain mutable bean. Each body kind and
 * each authorization kind keeps its own instance for the life of the request. Switching bodyType
 * or authType therefore only changes which instance getBody and getAuth hand out, and the other
 * instances keep their contents. The pair lists and holders are handed out directly and edited in
 * place. clone copies the ones that hold data, so edits to a copy leave the source unchanged.
 */
package io.toro.coder.httpclient.request;

import io.toro.coder.httpclient.request.auth.AbstractAuth;
import io.toro.coder.httpclient.request.auth.AbstractAuth.AuthType;
import io.toro.coder.httpclient.request.auth.BasicAuth;
import io.toro.coder.httpclient.request.auth.IntegrateSessionAuth;
import io.toro.coder.httpclient.request.auth.NoAuth;
import io.toro.coder.httpclient.request.auth.OAuth1;
import io.toro.coder.httpclient.request.auth.OAuth2;
import io.toro.coder.httpclient.request.body.AbstractHttpBody;
import io.toro.coder.httpclient.request.body.AbstractHttpBody.BodyType;
import io.toro.coder.httpclient.request.body.BinaryBody;
import io.toro.coder.httpclient.request.body.FormDataBody;
import io.toro.coder.httpclient.request.body.FormUrlEncodedBody;
import io.toro.coder.httpclient.request.body.NoBody;
import io.toro.coder.httpclient.request.body.RawTextBody;
import io.toro.coder.httpclient.request.pair.NameValuePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A request of the HTTP client: method, URL, parameters (query and path), headers and cookies, and one body and one
 * authorization of each kind, of which the body type and auth type choose the one sent. A clone is deep.
 */
public class HttpRequest implements Cloneable
{
	/**
	 * The HTTP methods
	 */
	public enum HttpMethod
	{
		/**
		 * Declaration order is the order of values(), which the view uses to fill its method
		 * choice.
		 */
		GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS;

		/**
		 * The methods whose request has a body
		 */
		public static final Set<HttpMethod> METHOD_WITH_BODY = Collections.unmodifiableSet(EnumSet.of(POST, PUT, PATCH));
	}

	private String name;
	/**
	 * Starts empty rather than null, so a new request prints as "GET " through toString.
	 */
	private String url = ""; //$NON-NLS-1$
	private HttpMethod httpMethod = HttpMethod.GET;
	/**
	 * Query and path pairs share this one list; each pair's own type tells them apart.
	 */
	private List<NameValuePair> parameters = new ArrayList<>();
	private List<NameValuePair> headers = new ArrayList<>();
	private List<NameValuePair> cookies = new ArrayList<>();

	/**
	 * Selects which body holder getBody returns. It starts as NONE and setBodyType maps null to
	 * NONE, so it is never null.
	 */
	private BodyType bodyType = BodyType.NONE;
	private NoBody noBody = new NoBody();
	private RawTextBody rawTextBody = new RawTextBody();
	private FormDataBody formDataBody = new FormDataBody();
	private FormUrlEncodedBody formUrlEncodedBody = new FormUrlEncodedBody();
	private BinaryBody binaryBody = new BinaryBody();

	private AuthType authType = AuthType.NONE;
	private NoAuth noAuth = new NoAuth();
	private BasicAuth basicAuth = new BasicAuth();
	private OAuth1 oAuth1 = new OAuth1();
	private OAuth2 oAuth2 = new OAuth2();
	private IntegrateSessionAuth integrateSessionAuth = new IntegrateSessionAuth();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public HttpMethod getHttpMethod()
	{
		return httpMethod;
	}

	public void setHttpMethod(HttpMethod httpMethod)
	{
		this.httpMethod = httpMethod;
	}

	/**
	 * @return the query and path parameters (live list)
	 */
	public List<NameValuePair> getParameters()
	{
		return parameters;
	}

	/**
	 * @return the headers (live list)
	 */
	public List<NameValuePair> getHeaders()
	{
		return headers;
	}

	/**
	 * @return the cookies (live list)
	 */
	public List<NameValuePair> getCookies()
	{
		return cookies;
	}

	public BodyType getBodyType()
	{
		return bodyType;
	}

	public void setBodyType(BodyType bodyType)
	{
		// Mapping null to NONE keeps the switch in getBody from throwing NullPointerException on a
		// null selector.
		this.bodyType = bodyType == null ? BodyType.NONE : bodyType;
	}

	/**
	 * @return the body of the body type
	 */
	public AbstractHttpBody getBody()
	{
		// With bodyType FORM_DATA this returns formDataBody; NONE falls to the default and returns
		// noBody.
		return switch (bodyType)
		{
			case RAW_TEXT -> rawTextBody;
			case FORM_DATA -> formDataBody;
			case FORM_URLENCODED -> formUrlEncodedBody;
			case BINARY -> binaryBody;
			default -> noBody;
		};
	}

	public RawTextBody getRawTextBody()
	{
		return rawTextBody;
	}

	public FormDataBody getFormDataBody()
	{
		return formDataBody;
	}

	public FormUrlEncodedBody getFormUrlEncodedBody()
	{
		return formUrlEncodedBody;
	}

	public BinaryBody getBinaryBody()
	{
		return binaryBody;
	}

	public AuthType getAuthType()
	{
		return authType;
	}

	public void setAuthType(AuthType authType)
	{
		this.authType = authType == null ? AuthType.NONE : authType;
	}

	/**
	 * @return the authorization of the auth type
	 */
	public AbstractAuth getAuth()
	{
		// The default branch serves NONE, so a request never returns a null authorization.
		return switch (authType)
		{
			case BASIC_AUTH -> basicAuth;
			case OAUTH1 -> oAuth1;
			case OAUTH2 -> oAuth2;
			case INTEGRATE_SESSION -> integrateSessionAuth;
			default -> noAuth;
		};
	}

	public BasicAuth getBasicAuth()
	{
		return basicAuth;
	}

	public OAuth1 getOAuth1()
	{
		return oAuth1;
	}

	public OAuth2 getOAuth2()
	{
		return oAuth2;
	}

	public IntegrateSessionAuth getIntegrateSessionAuth()
	{
		return integrateSessionAuth;
	}

	@Override
	public HttpRequest clone()
	{
		try
		{
			// super.clone copies scalars and references. The lines below replace each holder that
			// carries data, so the copy shares none of them with this request. noBody and noAuth
			// stay shared because neither holds any field.
			HttpRequest copy = (HttpRequest) super.clone();
			copy.parameters = copy(parameters);
			copy.headers = copy(headers);
			copy.cookies = copy(cookies);
			copy.rawTextBody = (RawTextBody) rawTextBody.clone();
			// Both form bodies override clone with their own return type and copy their pair
			// lists, so no cast is needed.
			copy.formDataBody = formDataBody.clone();
			copy.formUrlEncodedBody = formUrlEncodedBody.clone();
			copy.binaryBody = (BinaryBody) binaryBody.clone();
			// The auth holders have only String fields, so the shallow clone inherited from
			// AbstractAuth already gives an independent copy.
			copy.basicAuth = (BasicAuth) basicAuth.clone();
			copy.oAuth1 = (OAuth1) oAuth1.clone();
			copy.oAuth2 = (OAuth2) oAuth2.clone();
			copy.integrateSessionAuth = (IntegrateSessionAuth) integrateSessionAuth.clone();
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			// Cannot happen since the class implements Cloneable; wrapping keeps clone free of a
			// checked exception.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		return httpMethod + " " + url; //$NON-NLS-1$
	}

	private static List<NameValuePair> copy(List<NameValuePair> pairs)
	{
		List<NameValuePair> copy = new ArrayList<>();
		// Each pair is cloned into a new list, so adding, removing or editing a pair in the copy
		// leaves the source list unchanged.
		pairs.forEach(pair -> copy.add(pair.clone()));
		return copy;
	}
}
