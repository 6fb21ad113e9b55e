package app.auth.mobileme;

import android.util.Base64;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.Credentials;
import org.apache.http.impl.auth.RFC2617Scheme;
import org.apache.http.message.BufferedHeader;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EncodingUtils;

/**
 * Scheme "x-mobileme-authtoken". It sends the user name and password Base64-encoded in the
 * Authorization header.
 */
public class MobileMeAuthScheme extends RFC2617Scheme
{
    private boolean complete = false;

    @Override
    public void processChallenge(final Header header) throws MalformedChallengeException
    {
        // The parent parses the challenge parameters. Any challenge marks the scheme complete,
        // since it needs no further round trip.
        super.processChallenge(header);

        complete = true;
    }


    @Override
    public String getSchemeName()
    {
        return "x-mobileme-authtoken";
    }


    @Override
    public boolean isComplete()
    {
        return complete;
    }


    @Override
    public boolean isConnectionBased()
    {
        // The scheme is not tied to a connection, so the header is produced for each request.
        return false;
    }


    /**
     * Generate an Authorization header from the provided credentials.
     *
     * @param credentials
     *         Credentials to use, it must be an instance of {@link MobileMeCredentials}.
     * @param request
     *         The current request.
     * @return A {@link org.apache.http.message.BufferedHeader} with the generated Authorization header.
     * @throws IllegalArgumentException
     *         If the credentials are not {@link MobileMeCredentials}.
     */
    @Override
    public Header authenticate(Credentials credentials, HttpRequest request)
    {
        // Any other Credentials type, including null, is rejected.
        if (credentials instanceof MobileMeCredentials)
        {
            MobileMeCredentials mobileMeCredentials = (MobileMeCredentials) credentials;
            return createAuthHeader(mobileMeCredentials);
        }
        else
        {
            throw new IllegalArgumentException("illegal credentials provided");
        }
    }


    private Header createAuthHeader(MobileMeCredentials account)
    {
        CharArrayBuffer buffer = new CharArrayBuffer(128);

        buffer.append("Authorization");
        buffer.append(": ");
        buffer.append("x-mobileme-authtoken");
        buffer.append(" ");
        // The value is Base64 of "name:password" in UTF-8. For example, name "a" and password "b"
        // give "a:b", then "YTpi". NO_WRAP keeps the value on one header line.
        buffer.append(Base64.encodeToString(EncodingUtils.getBytes(new StringBuilder().append(account.getUserPrincipal().getName()).append(":")
                .append(account.getPassword()).toString(), "UTF-8"), Base64.NO_WRAP));
        return new BufferedHeader(buffer);
    }

}
