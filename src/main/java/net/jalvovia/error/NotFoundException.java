package net.jalvovia.error;

/**
 * Exception when status code is {@code 404}.
 *
 */
public class NotFoundException extends ClientException {

	public NotFoundException(String statusMessage) {
		// The status code is always 404.
		super(404, statusMessage);
	}
}
