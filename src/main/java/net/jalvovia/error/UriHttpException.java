package net.jalvovia.error;

import java.net.URI;

/**
 * HTTP exception created with request URIs; only the status code is kept.
 */
public class UriHttpException extends HttpException {

	public UriHttpException(int statusCode, URI originalUri, URI lastKnownUri) {
		// Both URIs are dropped; the status code is kept and the message is null.
		super(statusCode);
	}
}
