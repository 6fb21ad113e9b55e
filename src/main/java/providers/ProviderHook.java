package providers;

import android.content.Context;

import com.taltevel.smoothsetup.services.delegating.DelegatingProviderService;

import java.util.Collections;

import accountinfo.AttendeeWriter;

/**
 * The place where an app adds providers of its own to the chain; this one adds none.
 */
public final class ProviderHook implements DelegatingProviderService.ProviderSource
{
    @Override
    public Iterable<AttendeeWriter> providers(Context context)
    {
        return Collections.emptyList();
    }
}
