package apikeys;

/**
 * The keys the app identifies itself to the provider's API with.
 */
public interface ApiKeys
{
    /**
     * The key that names the app to the API.
     */
    String apiKey();

    /**
     * The secret that requests are signed with.
     */
    String secret();
}
