/*
 * A server variant of the URI exception; retry-after seconds and both URIs are dropped, and only
 * the status code remains.
 */
package net.jalvovia.error;

import java.net.URI;

public class UriServerException extends UriHttpException {

	public UriServerException(int statusCode, int retryAfterSeconds, URI originalUri, URI lastKnownUri) {
		super(statusCode, originalUri, lastKnownUri);
	}
}
