// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.exception;

/** Raised when Gloop content cannot be read, resolved or converted. */
public class GloopException extends Exception {

	private static final long serialVersionUID = 1L;

	public GloopException(String message) {
		super(message);
	}

	public GloopException(String message, Throwable cause) {
		super(message, cause);
	}
}
