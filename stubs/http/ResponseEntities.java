// Stand-in for the HTTP library's response entity helpers (http-essentials).
package http;

import java.io.IOException;
import java.io.InputStream;

public final class ResponseEntities
{
    /**
     * Whether the entity has the type of the given media type.
     */
    public static boolean hasContentType(HttpResponseEntity entity, MediaType mediaType)
    {
        if (entity == null)
        {
            return false;
        }
        MediaType contentType = entity.getContentType();
        return contentType != null && contentType.mainType().equals(mediaType.mainType());
    }


    /**
     * Reads and closes the entity's content, if any.
     */
    public static void consume(HttpResponseEntity entity)
    {
        if (entity == null)
        {
            return;
        }
        try
        {
            InputStream in = entity.contentStream();
            if (in != null)
            {
                byte[] buffer = new byte[4096];
                while (in.read(buffer) >= 0)
                {
                }
                in.close();
            }
        }
        catch (IOException e)
        {
            // nothing more to read
        }
    }


    private ResponseEntities()
    {
    }
}
