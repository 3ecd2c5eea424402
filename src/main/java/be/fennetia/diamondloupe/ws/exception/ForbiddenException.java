/*
 * Checked exception with no message or cause, so callers must catch or declare it.
 */
package be.fennetia.diamondloupe.ws.exception;

public class ForbiddenException extends Exception {

	public ForbiddenException() {
		super();
	}
}
