package net.jalvovia.error;

/**
 * Exception with a message and an optional cause.
 */
public class ApiException extends Exception {

	public ApiException(String message) {
		super(message);
	}

	/**
	 * Same as the single-argument constructor, but also keeps the cause.
	 */
	public ApiException(String message, Throwable cause) {
		super(message, cause);
	}
}
