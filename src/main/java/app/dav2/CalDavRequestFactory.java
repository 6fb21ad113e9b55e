/*
 * Describes a PROPFIND request with Depth 1 whose body is built from the given DavSettings, and
 * picks how to read the reply from its status code.
 */
package app.dav2;

import ab.HeaderBuilder;
import ab.HeaderList;
import ab.g_2;

import http.RequestBody;
import http.ResponseHandler;
import http.HttpResponseInfo;
import http.HttpRequest2;

import c9.DavSettings;

import t8.MultiStatusResponseHandler;
import t8.MultiStatusResponse;

import http.constants.HttpMethod;
import methods.CustomHttpMethod;
import ca.DepthHeaderValues;
import kb.EmptyResponseParser;

public final class CalDavRequestFactory implements HttpRequest2<MultiStatusResponse> {
    private final DavSettings settings;

    public CalDavRequestFactory(DavSettings settings) {
        this.settings = settings;
    }

    @Override
    public HttpMethod getRequestLine() {
        return new CustomHttpMethod("PROPFIND", true);
    }

    @Override
    public g_2 getHeaders() {
        // Depth 1 asks for the target resource and its direct members, not the whole subtree.
        return new HeaderList(new HeaderBuilder<>("Depth", DepthHeaderValues.CONVERTER).header(1));
    }

    @Override
    public RequestBody getBody() {
        return new PropFindBody(settings);
    }

    @Override
    public ResponseHandler<MultiStatusResponse> selectHandler(HttpResponseInfo info) {
        // Only a 207 Multi-Status reply is parsed into a MultiStatusResponse; any other status
        // gets the empty parser, so no multistatus content is read from it.
        switch (info.getStatus().code()) {
            // 207 Multi-Status
            case 207:
                return new MultiStatusResponseHandler(new ClientSettings());
            default:
                return new EmptyResponseParser<MultiStatusResponse>();
        }
    }
}
