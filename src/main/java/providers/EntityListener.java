package providers;

import android.util.Log;

import java.util.function.Consumer;

import accountinfo.AttendeeWriter;

/**
 * Is told of each provider the provider factory gives, and logs it.
 */
public final class EntityListener implements Consumer<AttendeeWriter>
{
    @Override
    public void accept(AttendeeWriter provider)
    {
        Log.v("ProviderService", "provider " + provider.name());
    }
}
