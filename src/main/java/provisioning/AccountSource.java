package provisioning;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import apiconfig.ApiResource;

/**
 * The account specs the provider's API gives (its resource "accounts", a JSON array of {@link AccountSpec}s). They are
 * fetched on each iteration; a failure to fetch them is thrown unchecked.
 */
public final class AccountSource implements Iterable<AccountSpec>
{
    private final Context context;


    public AccountSource(Context context)
    {
        this.context = context;
    }


    @Override
    public Iterator<AccountSpec> iterator()
    {
        try
        {
            JSONArray specs = new JSONArray(new ApiResource(context, "accounts").value());
            List<AccountSpec> result = new ArrayList<>(specs.length());
            for (int i = 0; i < specs.length(); ++i)
            {
                result.add(new AccountSpec(specs.getJSONObject(i)));
            }
            return result.iterator();
        }
        catch (IOException | JSONException e)
        {
            throw new RuntimeException("Can't load account specs", e);
        }
    }
}
