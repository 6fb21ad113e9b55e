/*
 * Loads the "providers" resource through a new ProviderRegistry for the given context and walks it
 * with a ProviderIterator. Each entry is wrapped as an EntityProvider. Entries the filter accepts
 * are handed to the listener and collected into the returned list. When the enabled predicate
 * rejects the context, nothing is loaded, and neither the filter nor the listener runs.
 */
package com.taltevel.smoothsetup.utils;

import android.content.Context;

import com.taltevel.smoothsetup.services.delegating.DelegatingProviderService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import accountinfo.AttendeeWriter;
import documents.EntityException;
import providerdata.EntityProvider;
import providerdata.ProviderIterator;
import registry.ProviderRegistry;

/**
 * The providers the provider's API knows (its resource "providers") that the given filter accepts, if the given
 * condition holds for the context; each is handed to the given listener.
 */
public final class ProviderFactory implements DelegatingProviderService.ProviderSource
{
    /**
     * Checked first on every providers call, before any registry access.
     */
    private final Predicate<Context> enabled;
    private final Predicate<AttendeeWriter> filter;
    private final Consumer<AttendeeWriter> listener;


    public ProviderFactory(Predicate<Context> enabled, Predicate<AttendeeWriter> filter, Consumer<AttendeeWriter> listener)
    {
        this.enabled = enabled;
        this.filter = filter;
        this.listener = listener;
    }


    @Override
    public Iterable<AttendeeWriter> providers(Context context) throws IOException
    {
        if (!enabled.test(context))
        {
            // An empty list is returned without reading the registry, so a disabled context costs
            // no I/O.
            return Collections.emptyList();
        }
        // A new list on each call, so results of separate calls are never shared.
        List<AttendeeWriter> result = new ArrayList<>();
        try
        {
            for (ProviderIterator it = new ProviderIterator(new ProviderRegistry().forContext(context).load("providers")); it.hasNext(); )
            {
                AttendeeWriter provider = new EntityProvider(it.next());
                if (filter.test(provider))
                {
                    // The listener sees each accepted provider before it is added, in resource
                    // order; if the listener throws, the loop stops and nothing is returned.
                    listener.accept(provider);
                    result.add(provider);
                }
            }
        }
        catch (EntityException e)
        {
            // Only EntityException is turned into the declared IOException; providers already
            // passed to the listener stay notified even though the partial list is dropped.
            throw new IOException("Can't read providers", e);
        }
        return result;
    }
}
