/*
 * Keeps handlers keyed by URI in a concurrent map, so a and b may run on different threads.
 * Calling a with a URI already present replaces its handler, and b reads the map through mc.d_2,
 * with h_2::new handed to zc.a_2.
 */
package com.taltevel.auerswald;

import ga.d_2;
import ga.e_2;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ma.h_2;

import zc.a_2;

public final class ServiceRegistry implements e_2
{
    private final Map<URI, d_2> services = new ConcurrentHashMap<>();


    @Override
    public void a(URI uri, d_2 serviceHandler)
    {
        services.put(uri, serviceHandler);
    }


    @Override
    public d_2 b(URI uri)
    {
        return (d_2) new a_2<>(
            new mc.d_2(
                services,
                uri
            ),
            h_2::new
        ).value();
    }
}
