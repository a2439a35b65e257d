/*
 * An unchecked exception holding just a message, which getMessage returns unchanged.
 */
package com.evsanor.pressreader.android.registration;

/**
 * The server refused a change of subscription plan; the message is the server's.
 */
public class UpdateSubscriptionException extends RuntimeException {

	public UpdateSubscriptionException(String message) {
		super(message);
	}
}
