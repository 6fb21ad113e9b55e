// Stand-in for f7.ResourceSettings, the XML object library's parser settings for XML resources (shortened
// name): the settings with the Resources that references in attributes point into and the resolver of
// references in texts.
package f7;

import org.xmlpull.v1.XmlPullParser;

import android.content.res.Resources;

import i7.Resolver;
import xml.NamespaceContext;
import zf.BaseSettings;

public class ResourceSettings extends BaseSettings
{
    private final Resources resources;
    private final Resolver resolver;


    public ResourceSettings(XmlPullParser parser, NamespaceContext context, Resources resources, Resolver resolver)
    {
        super(parser, context);
        this.resources = resources;
        this.resolver = resolver;
    }


    public Resources getResources()
    {
        return resources;
    }


    public Resolver getResolver()
    {
        return resolver;
    }
}
