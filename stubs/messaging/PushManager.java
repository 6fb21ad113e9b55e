// Stand-in for the GCM client library's registration (GCM/FCM can't be had here): registering with a
// sender id gives this device a registration id, kept in the app's preferences; no message ever arrives
// from outside (a push message is an intent given to the push service).
package messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import pushservice.PushProvider;

public class PushManager implements PushProvider
{
    private final SharedPreferences preferences;


    private PushManager(Context context)
    {
        preferences = context.getApplicationContext().getSharedPreferences("messaging.PushManager", Context.MODE_PRIVATE);
    }


    public static PushManager getInstance(Context context)
    {
        return new PushManager(context);
    }


    @Override
    public boolean isSupported()
    {
        return true;
    }


    public void register(String senderId)
    {
        if (!android.text.TextUtils.equals(senderId, preferences.getString("sender", null)))
        {
            preferences.edit().putString("sender", senderId).putString("registration", UUID.randomUUID().toString()).commit();
        }
    }


    public void unregister(String senderId)
    {
        if (android.text.TextUtils.equals(senderId, preferences.getString("sender", null)))
        {
            preferences.edit().remove("sender").remove("registration").commit();
        }
    }


    public String getRegistrationId()
    {
        return preferences.getString("registration", null);
    }
}
