package provisioning;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import credentials.UsernameAndPassword;
import single.Single;

/**
 * The spec of one account as the provider's API gives it:
 * <pre>
 * {"name": "...", "authority": "&lt;key of the provider>", "username": "...", "password": "...",
 *  "settings": {"&lt;service>": {"service-type": "caldav", "readonly": "true"}, ...}}
 * </pre>
 */
public final class AccountSpec
{
    private final JSONObject spec;


    public AccountSpec(JSONObject spec)
    {
        this.spec = spec;
    }


    /**
     * The name of the account.
     */
    public String name()
    {
        return spec.optString("name");
    }


    /**
     * The key of the provider that serves the account.
     */
    public String authority()
    {
        return spec.optString("authority");
    }


    public Single<UsernameAndPassword> credentials()
    {
        return () -> new UsernameAndPassword()
        {
            @Override
            public CharSequence userName()
            {
                return spec.optString("username");
            }


            @Override
            public CharSequence password()
            {
                return spec.optString("password");
            }
        };
    }


    /**
     * The settings of the account's services: one Bundle of strings per service.
     */
    public Bundle settings()
    {
        Bundle settings = new Bundle();
        JSONObject services = spec.optJSONObject("settings");
        if (services != null)
        {
            for (Iterator<String> names = services.keys(); names.hasNext(); )
            {
                String name = names.next();
                JSONObject service = services.optJSONObject(name);
                Bundle serviceSettings = new Bundle();
                if (service != null)
                {
                    for (Iterator<String> keys = service.keys(); keys.hasNext(); )
                    {
                        String key = keys.next();
                        serviceSettings.putString(key, service.optString(key));
                    }
                }
                settings.putBundle(name, serviceSettings);
            }
        }
        return settings;
    }
}
