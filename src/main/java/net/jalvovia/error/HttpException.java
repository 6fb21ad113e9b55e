/*
 * Carries an HTTP status code along with an optional message. create picks the most specific
 * subclass for a status and throws it rather than returning it.
 */
package net.jalvovia.error;

/**
 * Exception carrying an HTTP status code.
 */
public class HttpException extends Exception {

	private final int statusCode;

	/**
	 * This form has no message, so getMessage returns null.
	 */
	public HttpException(int statusCode) {
		super();
		this.statusCode = statusCode;
	}

	public HttpException(int statusCode, String statusMessage) {
		super(statusMessage);
		this.statusCode = statusCode;
	}

	/**
	 * Always throws the exception type matching the status code.
	 */
	public static final HttpException create(int statusCode, String statusMessage) throws HttpException {
    	// Ranges are checked in order: below 400 stays generic, 404 and 401 get their own types,
    	// other 400–499 codes are client errors, 500–599 are server errors and 600 or above falls
    	// back to generic. For example, 403 throws ClientException and 503 throws ServerException.
    	if (statusCode < 400) {
    		throw new HttpException(statusCode, statusMessage);
    	} else if (statusCode < 500)
		{
    		if (statusCode == 404) {
    			throw new NotFoundException(statusMessage);
    		} else if(statusCode == 401)
			{
				throw new UnauthorizedException(statusMessage);
			} else
			{
				throw new ClientException(statusCode, statusMessage);
			}

    	} else if (statusCode < 600) {
    		throw new ServerException(statusCode, statusMessage);
    	}
    	else {
    		throw new HttpException(statusCode, statusMessage);
    	}
    }

	public int getStatusCode() {
		return statusCode;
	}
}
