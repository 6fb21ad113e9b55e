// Stand-in for v8.d_2, a shortened DAV library class: the multistatus handler of a PROPFIND for the given
// properties: a() is the request body, b parses the 207 answer.
package v8;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class d_2
{
    private final static String DAV = "DAV:";

    private final a_2 properties;


    public d_2(a_2 properties)
    {
        this.properties = properties;
    }


    public String a()
    {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind xmlns:d=\"DAV:\"><d:prop>");
        int i = 0;
        for (m8.a_2 property : properties.a())
        {
            body.append("<p").append(i).append(':').append(property.name).append(" xmlns:p").append(i).append("=\"").append(property.namespace).append("\"/>");
            ++i;
        }
        return body.append("</d:prop></d:propfind>").toString();
    }


    public t8.d_2 b(URI base, InputStream body) throws IOException
    {
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(body, null);
            List<k8.g_2> responses = new ArrayList<>();
            Deque<String> path = new ArrayDeque<>();
            String href = null;
            int responseStatus = -1;
            int propstatStatus = -1;
            List<m8.a_2> propstatProperties = new ArrayList<>();
            Map<m8.a_2, Integer> propertyStatus = new HashMap<>();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                if (event == XmlPullParser.START_TAG)
                {
                    String parent = path.peek();
                    String element = (DAV.equals(parser.getNamespace()) ? "" : parser.getNamespace() + "|") + parser.getName();
                    if ("prop".equals(parent))
                    {
                        m8.a_2 property = new m8.a_2(parser.getNamespace(), parser.getName());
                        if (properties.a().contains(property))
                        {
                            propstatProperties.add(property);
                        }
                    }
                    else if ("response".equals(element))
                    {
                        href = null;
                        responseStatus = -1;
                        propertyStatus = new HashMap<>();
                    }
                    else if ("propstat".equals(element))
                    {
                        propstatStatus = -1;
                        propstatProperties = new ArrayList<>();
                    }
                    else if ("href".equals(element) && "response".equals(parent))
                    {
                        href = parser.nextText().trim();
                        continue;
                    }
                    else if ("status".equals(element) && ("response".equals(parent) || "propstat".equals(parent)))
                    {
                        String[] status = parser.nextText().trim().split(" ");
                        int code = status.length > 1 ? Integer.parseInt(status[1]) : -1;
                        if ("response".equals(parent))
                        {
                            responseStatus = code;
                        }
                        else
                        {
                            propstatStatus = code;
                        }
                        continue;
                    }
                    path.push(element);
                }
                else if (event == XmlPullParser.END_TAG)
                {
                    String element = path.pop();
                    if ("propstat".equals(element))
                    {
                        for (m8.a_2 property : propstatProperties)
                        {
                            propertyStatus.put(property, propstatStatus);
                        }
                    }
                    else if ("response".equals(element) && href != null)
                    {
                        responses.add(new k8.g_2(base, URI.create(href), responseStatus, propertyStatus));
                    }
                }
            }
            return new t8.d_2(responses);
        }
        catch (XmlPullParserException | IllegalArgumentException e)
        {
            throw new IOException("Invalid multistatus", e);
        }
    }
}
