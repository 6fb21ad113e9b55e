/*
 * Describes a POST that carries a subscribe body, and picks how to read the reply from its status
 * code. A 403 with an XML body goes to InvalidTopicsParser. A 200 drains the body and yields null.
 * A 404 reads a JSON error object that lists invalid topics. Any other status gets no handler. The
 * result is thus either a set of rejected topics or null.
 */
package dav.push;

import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_OK;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

import http.HttpMethod;
import http.HttpRequest;
import http.HttpRequestEntity;
import http.HttpResponse;
import http.HttpResponseEntity;
import http.HttpResponseHandler;
import http.RequestHeaders;
import http.ResponseEntities;
import json.JsonArray;
import json.JsonException;
import json.JsonObject;
import net.jalvovia.error.ApiException;

public class SubscribeResponseHandler implements HttpRequest<Set<String>>
{

    /**
     * One parser serves every response; it keeps no state between calls.
     */
    private final InvalidTopicsParser parser = new InvalidTopicsParser();
    private final Subscribe subscribe;


    public SubscribeResponseHandler(Subscribe subscribe)
    {
        this.subscribe = subscribe;
    }


    @Override
    public HttpResponseHandler<Set<String>> responseHandler(HttpResponse response) throws ApiException
    {
        if (response.status() == HTTP_FORBIDDEN)
        {
            HttpResponseEntity entity = response.responseEntity();

            // The 403 body must declare the request's media type (application/xml with utf-8).
            // Otherwise it is consumed and the response is rejected.
            if (!ResponseEntities.hasContentType(entity, SubscribeRequestBody.CONTENT_TYPE))
            {
                ResponseEntities.consume(entity);
                throw new ApiException("invalid content type: " + entity.getContentType());
            }
            else
            {
                return parser;
            }
        }
        else if (response.status() == HTTP_OK)
        {
            // Success: the body is read to the end and discarded, and null is returned because no
            // topic was rejected.
            return new HttpResponseHandler<Set<String>>()
            {

                @Override
                public Set<String> handleResponse(HttpResponse response) throws IOException
                {
                    HttpResponseEntity entity = response.responseEntity();
                    // empty the content stream
                    if (entity != null)
                    {
                        InputStream instream = entity.contentStream();
                        if (instream != null)
                        {
                            byte[] b = new byte[10240];

                            // The loop stops when read returns 0 or -1 (end of stream).
                            while (instream.read(b) > 0)
                            {
                            }
                        }
                    }

                    return null;
                }
            };
        }
        else if (response.status() == HTTP_NOT_FOUND)
        {
            return new HttpResponseHandler<Set<String>>()
            {

                @Override
                public Set<String> handleResponse(HttpResponse response) throws IOException, ApiException
                {
                    HttpResponseEntity entity = response.responseEntity();
                    if (entity != null)
                    {
                        InputStream inputStream = entity.contentStream();
                        if (inputStream != null)
                        {
                            try
                            {
                                // The body is decoded as UTF-8.
                                Reader reader = new InputStreamReader(inputStream, "UTF-8");
                                // Chunks of up to 10240 characters are appended until read returns
                                // 0 or -1.
                                StringBuilder responseString = new StringBuilder();
                                char[] buffer = new char[10240];
                                int count;

                                while ((count = reader.read(buffer)) > 0)
                                {
                                    responseString.append(buffer, 0, count);
                                }

                                // The body is expected to look like
                                // {"error":{"invalid_topics":["t1", ...]}}.
                                JsonObject jsonObject = new JsonObject(responseString.toString());
                                // The set is sized at twice the array length, so with the 0.75
                                // load factor it never resizes. For example, 3 topics give
                                // capacity 6, which holds up to 4 entries before growing.
                                JsonArray invalidTopicsArray = jsonObject.getJsonObject("error").getJsonArray("invalid_topics");

                                // parse invalid topics
                                Set<String> invalidTopics = new HashSet<String>(invalidTopicsArray.length() * 2);

                                for (int i = 0, count2 = invalidTopicsArray.length(); i < count2; i++)
                                {
                                    invalidTopics.add(invalidTopicsArray.getString(i));
                                }

                                return invalidTopics;
                            }
                            catch (JsonException e)
                            {
                                throw new ApiException("can't decode JSON", e);
                            }
                            finally
                            {
                                // Closes the stream after a successful decode and after a JSON
                                // error alike.
                                inputStream.close();
                            }
                        }
                        else
                        {
                            if (inputStream != null)
                            {
                                inputStream.close();
                            }
                        }
                    }
                    // Null when the 404 reply has no entity or no stream.
                    return null;
                }
            };
        }

        // Statuses other than 200, 403 and 404 get a null handler.
        return null;
    }


    @Override
    public void updateHeaders(RequestHeaders request)
    {
        // no custom headers
    }


    @Override
    public HttpRequestEntity requestEntity()
    {
        // Each call builds a fresh body around the same Subscribe, so the content can be written
        // again.
        return new SubscribeRequestBody(subscribe);
    }


    @Override
    public HttpMethod getMethod()
    {
        return HttpMethod.POST;
    }

}
