/*
 * Holds an API key and a secret exactly as given; SigningKey skips signing when either one is
 * empty.
 */
package apikeys;

/**
 * An API key and its secret.
 */
public final class KeyPair implements ApiKeys
{
    private final String apiKey;
    private final String secret;


    public KeyPair(String apiKey, String secret)
    {
        this.apiKey = apiKey;
        this.secret = secret;
    }


    @Override
    public String apiKey()
    {
        return apiKey;
    }


    @Override
    public String secret()
    {
        return secret;
    }
}
