/*
 * Streams a subscribe request as an XML body in UTF-8. writeContent serializes the Subscribe as
 * the root subscribe element using the push registry. Any serializer failure is rethrown as
 * IOException, so callers see only I/O errors. The length is reported as unknown.
 */
package dav.push;

import java.io.IOException;
import java.io.OutputStream;

import http.HttpRequestEntity;
import http.MediaType;
import serializer.ObjectSerializer;
import serializer.SerializerContext;
import serializer.SerializerException;

public class SubscribeRequestBody implements HttpRequestEntity
{

    /**
     * Also used by SubscribeResponseHandler to check that a 403 reply carries the same media type.
     */
    static final MediaType CONTENT_TYPE = new MediaType("application/xml", MediaType.charsetParameter("utf-8"));
    private final Subscribe subscribe;


    public SubscribeRequestBody(Subscribe subscribe)
    {
        this.subscribe = subscribe;
    }


    @Override
    public void writeContent(OutputStream out) throws IOException
    {
        try
        {
            SerializerContext serializationContext = new SerializerContext(PushXml.REGISTRY);
            ObjectSerializer xb = new ObjectSerializer();
            // The charset comes from CONTENT_TYPE, so the declared and the actual encoding match.
            xb.setOutput(serializationContext, out, CONTENT_TYPE.charset());
            xb.serialize(serializationContext, PushXml.SUBSCRIBE, subscribe);
        }
        catch (IllegalArgumentException e)
        {
            // initCause keeps the original failure. The cast is needed because initCause returns
            // Throwable.
            throw (IOException) new IOException("can serialize request").initCause(e);
        }
        catch (IllegalStateException e)
        {
            throw (IOException) new IOException("can serialize request").initCause(e);
        }
        catch (SerializerException e)
        {
            throw (IOException) new IOException("can serialize request").initCause(e);
        }
    }


    /**
     * -1 marks the length as unknown, since the body is produced while streaming.
     */
    @Override
    public long getContentLength()
    {
        // we don't know the length
        return -1;
    }


    @Override
    public MediaType getContentType()
    {
        return CONTENT_TYPE;
    }
}
