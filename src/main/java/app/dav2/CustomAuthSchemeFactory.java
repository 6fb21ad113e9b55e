package app.dav2;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

/**
 * An authentication module factory for the custom auth schemes.
 */
public class CustomAuthSchemeFactory implements AuthSchemeFactory {

	/* (non-Javadoc)
	 * @see org.apache.http.auth.AuthSchemeFactory#newInstance(org.apache.http.params.HttpParams)
	 */
	@Override
	public AuthScheme newInstance(HttpParams params) {
		// The params are ignored, and every call returns a new CustomAuthScheme.
		return new CustomAuthScheme();
	}
}
