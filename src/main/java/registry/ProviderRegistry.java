package registry;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;

import apiconfig.ApiResource;
import documents.EntityException;

/**
 * The providers the provider's API knows, each a JSON document.
 */
public final class ProviderRegistry
{
    public Loader forContext(Context context)
    {
        return new Loader(context);
    }


    public static final class Loader
    {
        private final Context context;


        Loader(Context context)
        {
            this.context = context;
        }


        /**
         * The JSON array the API gives for the given resource, e.g. "providers".
         */
        public JSONArray load(String resource) throws IOException, EntityException
        {
            try
            {
                return new JSONArray(new ApiResource(context, resource).value());
            }
            catch (JSONException e)
            {
                throw new EntityException("Can't read " + resource, e);
            }
        }
    }
}
