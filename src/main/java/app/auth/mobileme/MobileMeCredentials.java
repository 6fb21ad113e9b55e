/*
 * Adapts a ConsumerCredentials account to Apache HTTP Credentials. The account's key becomes the
 * principal name and its secret becomes the password, which MobileMeAuthScheme joins into its
 * token header.
 */
package app.auth.mobileme;

import java.security.Principal;

import org.apache.http.auth.BasicUserPrincipal;
import org.apache.http.auth.Credentials;

import auth.ConsumerCredentials;

public class MobileMeCredentials implements Credentials
{

    private final ConsumerCredentials mAccount;
    private final Principal mPrincipal;


    public MobileMeCredentials(ConsumerCredentials account)
    {
        mAccount = account;
        // The principal is built once, here. A null account throws a NullPointerException at this
        // dereference.
        mPrincipal = new BasicUserPrincipal(account.key);
    }


    @Override
    public Principal getUserPrincipal()
    {
        return mPrincipal;
    }


    @Override
    public String getPassword()
    {
        return mAccount.secret;
    }
}
