/*
 * An unchecked exception carrying only a message, handed to RuntimeException, so callers need not
 * declare it.
 */
package com.evsanor.pressreader.android.registration;

/**
 * The server refused an issue because the account's credit card is not valid, or because an
 * archived issue must be bought first.
 */
public class NotValidCCException extends RuntimeException {

	public NotValidCCException(String message) {
		super(message);
	}
}
