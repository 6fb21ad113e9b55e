// Stand-in for u2.y_2, a shortened library class of the setup wizard: where validated accounts are kept.
// b_2 keeps the descriptor of a validated account (its name and service URIs, under its key) in the
// app's shared preferences "validated_accounts".
package u2;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public final class y_2
{
    private y_2()
    {
    }


    public final static class b_2
    {
        private final Context context;


        public b_2(Context context)
        {
            this.context = context;
        }


        public void a(g2.d_2 descriptor)
        {
            try
            {
                JSONArray services = new JSONArray();
                for (Iterator<g2.e_2> it = descriptor.l(); it.hasNext(); )
                {
                    services.put(it.next().a().toString());
                }
                context.getSharedPreferences("validated_accounts", Context.MODE_PRIVATE).edit()
                        .putString(descriptor.i(), new JSONObject().put("name", descriptor.name()).put("services", services).toString())
                        .apply();
            }
            catch (JSONException e)
            {
                throw new IllegalStateException("Can't store account " + descriptor.i(), e);
            }
        }
    }
}
