// Stand-in for t8.MultiStatusResponseHandler, the DAV library's handler of a multistatus (207) response:
// reads all its responses, with the property values of the properties registered in the default element
// context, resolving hrefs against the request URI.
package t8;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dmfs.webdav.MultiStatusReader;

import http.HttpResponseInfo;
import http.ResponseHandler;
import settings.BaseSettings;
import xml.CodecRegistry;
import xml.QName;

public final class MultiStatusResponseHandler implements ResponseHandler<MultiStatusResponse>
{
    /**
     * @param settings
     *         The client's settings for the readers of the response; the multistatus reader here takes none.
     */
    public MultiStatusResponseHandler(BaseSettings settings)
    {
    }


    @Override
    public MultiStatusResponse handle(HttpResponseInfo info) throws IOException
    {
        try (InputStream in = info.getBody().openStream())
        {
            MultiStatusReader reader = new MultiStatusReader(in, info.getUri(), Collections.<QName, CodecRegistry<?>>emptyMap(),
                CodecRegistry.DEFAULT);
            List<davclient.MultiStatusResponse> responses = new ArrayList<davclient.MultiStatusResponse>();
            davclient.MultiStatusResponse response;
            while ((response = reader.readResponse(null)) != null)
            {
                responses.add(response);
            }
            return new MultiStatusResponse(responses, reader.getSyncToken());
        }
    }
}
