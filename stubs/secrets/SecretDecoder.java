// Stand-in for secrets.SecretDecoder, the library that decodes the app's hidden API keys from their
// masked parts. The keys stay hidden: this stand-in makes no key and decodes nothing, join() gives the
// empty string, so the API client has no key.
package secrets;

public final class SecretDecoder
{
    /**
     * The secret the given masked parts hide; here always empty.
     */
    public String join(String first, String second)
    {
        return "";
    }
}
