package apiconfig;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.taltevel.auerswald.R;

import java.io.IOException;
import java.net.URI;

/**
 * The base URI of the provider's API: the setting "api_base_url" of the app's default preferences, or else the app's
 * string resource api_base_url.
 */
public final class ApiUri
{
    public final static String SETTING = "api_base_url";

    private final Context context;


    public ApiUri(Context context)
    {
        this.context = context;
    }


    public URI value() throws IOException
    {
        String uri = PreferenceManager.getDefaultSharedPreferences(context).getString(SETTING, context.getString(R.string.api_base_url));
        if (TextUtils.isEmpty(uri))
        {
            throw new IOException("No API base URL set");
        }
        return URI.create(uri);
    }
}
