package auth;

/**
 * The way an account authenticates with its server. An auth method that can set up an HTTP client for it is also an
 * {@link AuthMethodProvider}.
 */
public interface AuthMethod
{
}
