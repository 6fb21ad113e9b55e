package app.dav2;

import org.apache.http.impl.auth.DigestScheme;

/**
 * The Digest auth scheme as {@link CustomAuthSchemeFactory} supplies it to the DAV clients.
 */
public class CustomAuthScheme extends DigestScheme
{
}
