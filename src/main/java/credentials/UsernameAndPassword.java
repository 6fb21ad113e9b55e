package credentials;

/**
 * The credentials of an account: a user name and a password.
 */
public interface UsernameAndPassword
{
    CharSequence userName();

    CharSequence password();
}
