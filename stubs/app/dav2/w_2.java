// Stand-in for app.dav2.w_2, a shortened DAV library class: a PROPFIND (Depth 0) for the properties of
// the given multistatus handler. A 207 answer is parsed by the handler; any other gives an empty
// multistatus.
package app.dav2;

import java.io.InputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

public final class w_2 implements ba.a_2<t8.d_2>
{
    private final v8.d_2 handler;


    public w_2(v8.d_2 handler)
    {
        this.handler = handler;
    }


    @Override
    public String a()
    {
        return "PROPFIND";
    }


    @Override
    public String b()
    {
        return handler.a();
    }


    @Override
    public Map<String, String> c()
    {
        return Collections.singletonMap("Depth", "0");
    }


    @Override
    public t8.d_2 d(URI uri, int status, Map<String, String> headers, InputStream body) throws IOException
    {
        return status == 207 ? handler.b(uri, body) : new t8.d_2(Collections.<k8.g_2>emptyList());
    }
}
