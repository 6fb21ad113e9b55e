/*
 * Supplies a new MobileMeAuthScheme on every newInstance call and ignores the HTTP parameters
 * passed in.
 */
package app.auth.mobileme;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

public final class MobileMeAuthSchemeFactory implements AuthSchemeFactory {

    public AuthScheme newInstance(HttpParams httpParams) {
        return new MobileMeAuthScheme();
    }
}
