// Stand-in for the XML object library's resource resolver: the context whose resources a compiled XML
// resource is read with, and the resolver of references in its texts (may be null).
package xmlresources;

import android.content.Context;

import i7.Resolver;

public class ResourceResolver
{
    private final Context context;
    private final Resolver resolver;


    public ResourceResolver(Context context, Resolver resolver)
    {
        this.context = context;
        this.resolver = resolver;
    }


    public Context getContext()
    {
        return context;
    }


    public Resolver getResolver()
    {
        return resolver;
    }
}
