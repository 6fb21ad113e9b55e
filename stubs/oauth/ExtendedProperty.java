// Stands in for the OAuth2 client library's token request: fetches the access token through the given executor.
package oauth;

import java.io.IOException;

import exceptions.AccountServiceException;
import exceptions.AuthException;
import http.HttpExecutor;

public interface ExtendedProperty
{
	TokenResponse fetch(HttpExecutor executor) throws IOException, AuthException, AccountServiceException;
}
