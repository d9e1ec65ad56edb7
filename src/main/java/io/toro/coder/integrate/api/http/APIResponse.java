package io.toro.coder.integrate.api.http;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * The answer of a Coder API command, read from its JSON: {"result": "OK" or "ERROR", "message": "...",
 * "logMessages": ["...", ...], "payload": ...}. Subclasses may type the payload by annotating
 * {@link #setPayload(Object)}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class APIResponse
{
	public static final String OK = "OK"; //$NON-NLS-1$
	public static final String ERROR = "ERROR"; //$NON-NLS-1$

	private static final String PLUGIN_ID = "io.toro.coder.gloop.ui"; //$NON-NLS-1$

	private String result;
	private String message;
	private List<String> logMessages = new ArrayList<>();
	private Object payload;

	/**
	 * @return whether the command succeeded
	 */
	@JsonIgnore
	public boolean isOk()
	{
		// Case does not matter, so "ok" succeeds; any other result, or none, is a failure.
		return OK.equalsIgnoreCase(result);
	}

	public String getResult()
	{
		return result;
	}

	public void setResult(String result)
	{
		this.result = result;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	/**
	 * @return what the command reported on the way, e.g. the parts of a schema it skipped
	 */
	public List<String> getLogMessages()
	{
		// The held list itself; changes to it show in toStatus.
		return logMessages;
	}

	public void setLogMessages(List<String> logMessages)
	{
		// Null becomes an empty list, so the list is never null and toStatus can go through it.
		this.logMessages = logMessages != null ? logMessages : new ArrayList<>();
	}

	public Object getPayload()
	{
		return payload;
	}

	public void setPayload(Object payload)
	{
		this.payload = payload;
	}

	/**
	 * @return a status of the message with one child per log message: warnings if the command succeeded, errors if
	 *         not
	 */
	public IStatus toStatus(String message)
	{
		// A MultiStatus takes the worst severity of its children, so with no log messages the
		// status is OK even when the command failed.
		MultiStatus status = new MultiStatus(PLUGIN_ID, 0, message);
		int severity = isOk() ? IStatus.WARNING : IStatus.ERROR;
		logMessages.forEach(logMessage -> status.add(new Status(severity, PLUGIN_ID, logMessage)));
		return status;
	}
}
