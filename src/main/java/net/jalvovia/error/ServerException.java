package net.jalvovia.error;

/**
 * Exception when status code {@code >= 500 && < 600}.
 */
public class ServerException extends HttpException {

	public ServerException(int statusCode, String statusMessage) {
		// The status code is stored as given; its range is not checked here.
		super(statusCode, statusMessage);
	}
}
