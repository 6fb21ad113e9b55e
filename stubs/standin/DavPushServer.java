/*
 * Stand-in for a DAV-Push server (none can be had here): a small HTTP server on 127.0.0.1 that answers a subscription as the protocol
 * says. A POST of <subscribe> (namespace urn:ietf:params:xml:ns:dav-push) with its <topic>s, <selected-transport> and <expires> gets
 * 200 when it knows every topic (and keeps the subscription), else 403 with <subscription-error><invalid-topics> naming the unknown
 * topics, or, in JSON mode, 404 with {"error": {"invalid_topics": [...]}}.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class DavPushServer implements HttpHandler
{
    public final static String NAMESPACE = "urn:ietf:params:xml:ns:dav-push";

    /**
     * One subscription as the server keeps it.
     */
    public final static class Subscription
    {
        public final String transportUri;
        public final String clientData;
        public final String expires;


        Subscription(String transportUri, String clientData, String expires)
        {
            this.transportUri = transportUri;
            this.clientData = clientData;
            this.expires = expires;
        }
    }

    private final HttpServer server;
    private final Set<String> knownTopics;
    private final boolean jsonErrors;
    /**
     * Keyed by topic, so a later subscription to a topic replaces the earlier one, whereas a real
     * DAV-Push server keeps a separate subscription for each client that subscribes to the same
     * topic.
     */
    private final Map<String, Subscription> subscriptions = new HashMap<String, Subscription>();
    private final List<Set<String>> requests = new ArrayList<Set<String>>();


    /**
     * Starts a server on a free port of 127.0.0.1 that knows the given topics; with jsonErrors unknown topics are answered with 404 and JSON.
     */
    public DavPushServer(boolean jsonErrors, String... knownTopics) throws IOException
    {
        this.knownTopics = new HashSet<String>(Arrays.asList(knownTopics));
        this.jsonErrors = jsonErrors;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/push/subscribe", this);
        server.start();
    }


    public URI subscribeUri()
    {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/push/subscribe");
    }


    public synchronized Map<String, Subscription> subscriptions()
    {
        return new HashMap<String, Subscription>(subscriptions);
    }


    /**
     * The topics of each subscribe request received, in order.
     */
    public synchronized List<Set<String>> requests()
    {
        return new ArrayList<Set<String>>(requests);
    }


    public void stop()
    {
        server.stop(0);
    }


    private static String text(Element parent, String name)
    {
        NodeList nodes = parent.getElementsByTagNameNS(NAMESPACE, name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }


    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            if (!"POST".equals(exchange.getRequestMethod()))
            {
                respond(exchange, 405, null, null);
                return;
            }
            Document document;
            try (InputStream in = exchange.getRequestBody())
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                document = factory.newDocumentBuilder().parse(in);
            }
            catch (Exception e)
            {
                respond(exchange, 400, null, null);
                return;
            }
            Element subscribe = document.getDocumentElement();
            if (!NAMESPACE.equals(subscribe.getNamespaceURI()) || !"subscribe".equals(subscribe.getLocalName()))
            {
                respond(exchange, 400, null, null);
                return;
            }
            Set<String> topics = new HashSet<String>();
            NodeList topicNodes = subscribe.getElementsByTagNameNS(NAMESPACE, "topic");
            for (int i = 0; i < topicNodes.getLength(); ++i)
            {
                topics.add(topicNodes.item(i).getTextContent().trim());
            }
            NodeList transports = subscribe.getElementsByTagNameNS(NAMESPACE, "selected-transport");
            if (transports.getLength() == 0)
            {
                respond(exchange, 400, null, null);
                return;
            }
            Element transport = (Element) transports.item(0);
            Subscription subscription = new Subscription(text(transport, "transport-uri"), text(transport, "client-data"), text(subscribe,
                "expires"));

            Set<String> invalid = new HashSet<String>(topics);
            invalid.removeAll(knownTopics);
            synchronized (this)
            {
                requests.add(Collections.unmodifiableSet(topics));
                if (invalid.isEmpty())
                {
                    for (String topic : topics)
                    {
                        subscriptions.put(topic, subscription);
                    }
                }
            }
            if (invalid.isEmpty())
            {
                respond(exchange, 200, null, null);
            }
            else if (jsonErrors)
            {
                StringBuilder json = new StringBuilder("{\"error\":{\"invalid_topics\":[");
                String separator = "";
                for (String topic : invalid)
                {
                    json.append(separator).append('"').append(topic.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
                    separator = ",";
                }
                json.append("]}}");
                respond(exchange, 404, "application/json", json.toString());
            }
            else
            {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><subscription-error xmlns=\"" + NAMESPACE
                    + "\"><invalid-topics>");
                for (String topic : invalid)
                {
                    xml.append("<topic>").append(topic.replace("&", "&amp;").replace("<", "&lt;")).append("</topic>");
                }
                xml.append("</invalid-topics></subscription-error>");
                respond(exchange, 403, "application/xml; charset=utf-8", xml.toString());
            }
        }
        finally
        {
            exchange.close();
        }
    }


    private static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException
    {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null)
        {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0)
        {
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        }
    }
}
