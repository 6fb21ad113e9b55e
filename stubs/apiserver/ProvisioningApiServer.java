// Stand-in for the provider's provisioning API server, which can't be had: a plain HTTP server on
// 127.0.0.1 (a free port) that answers GET <base>/<resource> with the JSON it was given for that
// resource (e.g. "accounts": the account specs, "providers": the providers), and 404 for others.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ProvisioningApiServer implements AutoCloseable
{
    private final Map<String, String> resources = new ConcurrentHashMap<>();
    private final HttpServer server;


    public ProvisioningApiServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }


    /**
     * The base URI of the API, e.g. http://127.0.0.1:12345/
     */
    public URI uri()
    {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }


    /**
     * Answers the given resource with the given JSON from now on; {@code null} removes it.
     */
    public void put(String resource, String json)
    {
        if (json == null)
        {
            resources.remove(resource);
        }
        else
        {
            resources.put(resource, json);
        }
    }


    private void answer(HttpExchange exchange) throws IOException
    {
        String json = "GET".equals(exchange.getRequestMethod()) ? resources.get(exchange.getRequestURI().getPath().substring(1)) : null;
        byte[] body = (json == null ? "{\"error\": \"not found\"}" : json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(json == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }


    @Override
    public void close()
    {
        server.stop(0);
    }
}
