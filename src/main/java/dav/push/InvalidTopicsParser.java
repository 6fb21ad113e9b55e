/*
 * Turns an XML error body into the set of invalid push topics it lists. It rejects a response with
 * no entity, no stream or no content type. It then decodes the text with the declared charset,
 * falling back to UTF-8. It pulls the root element through a namespace-aware parser bound to the
 * push XML registry. Parser failures become ApiException, and the stream is closed on every path
 * once it has been obtained.
 */
package dav.push;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Set;

import http.HttpResponse;
import http.HttpResponseEntity;
import http.HttpResponseHandler;
import http.MediaType;
import net.jalvovia.error.ApiException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import pull.ObjectPullParser;
import pull.ParserException;
import pull.XmlPath;

public class InvalidTopicsParser implements HttpResponseHandler<Set<String>>
{

    @Override
    public Set<String> handleResponse(HttpResponse response) throws IOException, ApiException
    {
        HttpResponseEntity entity = response.responseEntity();

        if (entity == null)
        {
            // Thrown before the try block, so there is no stream yet to close.
            throw new ApiException("did not receive any content");
        }

        InputStream contentStream = entity.contentStream();

        if (contentStream == null)
        {
            throw new ApiException("did not receive any content");
        }

        // The finally below closes the stream even when the content-type check throws.
        try
        {
            MediaType contentTypeHeader = entity.getContentType();
            if (contentTypeHeader == null)
            {
                throw new ApiException("response didn't contain a content-type");
            }
            String charset = contentTypeHeader.charsetOrDefault("UTF-8");

            Reader reader = new BufferedReader(new InputStreamReader(contentStream, charset));
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace awareness is needed because every registered push element is keyed by a
            // qualified name in the dav-push namespace.
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(reader);
            ObjectPullParser reader2 = new ObjectPullParser(parser);
            reader2.setContext(PushXml.REGISTRY);
            // The root element is built by whatever builder PushXml.REGISTRY holds for it. For
            // subscription-error, that builder merges the invalid-topics sets into one set.
            return reader2.pull(null, null, new XmlPath());
        }
        catch (XmlPullParserException e)
        {
            throw new ApiException("error while parsing xml", e);
        }
        catch (ParserException e)
        {
            throw new ApiException("error while parsing xml", e);
        }
        finally
        {
            // make sure the stream is closed when we're done
            contentStream.close();
        }
    }

}
