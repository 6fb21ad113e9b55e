package apiconfig;

import android.util.Base64;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ab.e_2;
import ab.g_2;
import ab.h_2;
import ab.j_2;
import ab.m_2;
import apikeys.KeyPair;

/**
 * Signs the requests to the provider's API with the app's key pair: the header X-Api-Key names the key, X-Signature
 * holds the Base64 HMAC-SHA256 of the request URI under the secret. Without a key nothing is added.
 */
public final class SigningKey
{
    private final static j_2<String> API_KEY = new h_2.Singleton<String>("X-Api-Key", value -> value, value -> value);
    private final static j_2<String> SIGNATURE = new h_2.Singleton<String>("X-Signature", value -> value, value -> value);

    private final KeyPair keys;


    public SigningKey(KeyPair keys)
    {
        this.keys = keys;
    }


    /**
     * The given headers of a request to the given URI, with the signature added.
     */
    public g_2 sign(URI uri, g_2 headers)
    {
        if (keys.apiKey().isEmpty() || keys.secret().isEmpty())
        {
            return headers;
        }
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(keys.secret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = Base64.encodeToString(mac.doFinal(uri.toASCIIString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            return new m_2(new m_2(headers, new e_2<String>(API_KEY, keys.apiKey())), new e_2<String>(SIGNATURE, signature));
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("Can't sign request", e);
        }
    }
}
