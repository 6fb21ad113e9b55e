/*
 * Base for request bodies built by composing other bodies: every call goes straight to the
 * delegate given to the constructor. The three methods are final, so a subclass can only choose
 * what to delegate to, usually by building it in its constructor's super call.
 */
package body;

import http.RequestBody;

import java.io.IOException;
import java.io.OutputStream;

import mediatype.MediaType;
import optional.OptionalValue;

public abstract class DelegatingBody implements RequestBody {
    private final RequestBody delegate;

    public DelegatingBody(RequestBody delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void writeTo(OutputStream outputStream) throws IOException {
        delegate.writeTo(outputStream);
    }

    @Override
    public final OptionalValue<Long> getContentLength() {
        return delegate.getContentLength();
    }

    @Override
    public final OptionalValue<MediaType> getContentType() {
        return delegate.getContentType();
    }
}
