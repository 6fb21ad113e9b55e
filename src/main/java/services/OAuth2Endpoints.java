package services;

import java.net.URI;

import oauth.Credentials;
import oauth.EndpointUris;

/**
 * The OAuth2 details of a service: its provider's endpoints, the app's client credentials and the redirect URI. The
 * implementing class is named by the string resource oauth2_service_details_provider and needs a no-argument
 * constructor.
 */
public interface OAuth2Endpoints
{
	EndpointUris endpoints(URI service);


	Credentials credentials(URI service);


	URI homeUri(URI service);
}
