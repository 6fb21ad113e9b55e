/*
 * Merges the providers of several sources in the order they are given, keeping only the first
 * provider seen for each key, so earlier sources take precedence over later ones. The whole list
 * is built eagerly on each call.
 */
package providers;

import android.content.Context;

import com.taltevel.smoothsetup.services.delegating.DelegatingProviderService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import accounts.AccountServiceException;
import accountinfo.AttendeeWriter;

/**
 * The providers of the given sources, one after the other; of providers with the same key only the first is given.
 */
public final class ProviderChain implements DelegatingProviderService.ProviderSource
{
    private final DelegatingProviderService.ProviderSource[] sources;


    public ProviderChain(DelegatingProviderService.ProviderSource... sources)
    {
        this.sources = sources;
    }


    @Override
    public Iterable<AttendeeWriter> providers(Context context) throws IOException
    {
        List<AttendeeWriter> result = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        for (DelegatingProviderService.ProviderSource source : sources)
        {
            for (AttendeeWriter provider : source.providers(context))
            {
                try
                {
                    // Set.add returns false for a key already seen, so a later provider with that
                    // key is dropped; a key() failure aborts the whole listing as an IOException
                    // instead of skipping that provider.
                    if (keys.add(provider.key()))
                    {
                        result.add(provider);
                    }
                }
                catch (AccountServiceException e)
                {
                    throw new IOException("Provider without key", e);
                }
            }
        }
        return result;
    }
}
