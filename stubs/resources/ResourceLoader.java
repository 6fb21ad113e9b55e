// Stand-in for the XML object library's resource resolver under the name one copy gives it (an
// xmlresources.ResourceResolver).
package resources;

import android.content.Context;

import i7.Resolver;
import xmlresources.ResourceResolver;

public class ResourceLoader extends ResourceResolver
{
    public ResourceLoader(Context context, Resolver resolver)
    {
        super(context, resolver);
    }
}
