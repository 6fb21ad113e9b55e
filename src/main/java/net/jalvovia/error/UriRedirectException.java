/*
 * A redirect variant of the URI exception; of its arguments, only the status code is kept.
 */
package net.jalvovia.error;

import java.net.URI;

public class UriRedirectException extends UriHttpException {

	public UriRedirectException(int statusCode, URI originalUri, URI lastKnownUri) {
		super(statusCode, originalUri, lastKnownUri);
	}
}
