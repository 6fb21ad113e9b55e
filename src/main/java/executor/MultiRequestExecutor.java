/*
 * Sends a request description as PROPFIND or PROPPATCH through one HttpClient, buffers the 207
 * multistatus body in memory up to the request's limit, and hands it to a parser factory with the
 * property keys the request named. Any other status ends in an exception, after the entity is
 * consumed. The read-only flag, set before execute, makes PROPPATCH bodies fail before anything is
 * built or sent, while PROPFIND still goes out.
 */
package executor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import net.jalvovia.error.ApiException;
import net.jalvovia.error.HttpException;
import net.jalvovia.error.ServerFaultException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;
import org.dmfs.webdav.MultiStatusReader;

import body.ResponseBodyLimit;
import builders.ClientBuilder;
import builders.ClientConfigBuilder;
import parsing.ResponseParserFactory;
import xml.CodecRegistry;


/**
 * Sends PROPFIND ({@link ClientBuilder}) and PROPPATCH ({@link ClientConfigBuilder}) requests with a client and returns the reader of the
 * multistatus response. Other statuses throw the {@link HttpException} of the status.
 */
public final class MultiRequestExecutor
{
	private final HttpClient client;
	/**
	 * Starts false, so PROPPATCH is allowed until setReadOnly(true) is called.
	 */
	private boolean readOnly = false;


	public MultiRequestExecutor(HttpClient client)
	{
		this.client = client;
	}


	/**
	 * @param readOnly
	 *         <code>true</code> to refuse requests that change anything (PROPPATCH).
	 */
	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}


	public MultiStatusReader execute(URI uri, ResponseBodyLimit<?> request, ResponseParserFactory parsers) throws IOException, ApiException,
		HttpException, ServerFaultException
	{
		Object body = request.getBody();
		DavRequest httpRequest;
		List<CodecRegistry<?>> properties;
		if (body instanceof ClientBuilder)
		{
			ClientBuilder propfind = (ClientBuilder) body;
			httpRequest = new DavRequest("PROPFIND", uri, propfind.toXml());
			// A negative depth is sent as "infinity"; depth 1 sends "Depth: 1". PROPPATCH gets no
			// Depth header.
			httpRequest.setHeader("Depth", propfind.getDepth() < 0 ? "infinity" : Integer.toString(propfind.getDepth()));
			properties = propfind.getProperties();
		}
		else if (body instanceof ClientConfigBuilder)
		{
			if (readOnly)
			{
				throw new ApiException("client is read only");
			}
			ClientConfigBuilder proppatch = (ClientConfigBuilder) body;
			httpRequest = new DavRequest("PROPPATCH", uri, proppatch.toXml());
			properties = proppatch.getProperties();
		}
		else
		{
			throw new ApiException("unsupported request " + body);
		}

		HttpResponse response = client.execute(httpRequest);
		int status = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		// Only 207 carries a multistatus; any other 2xx, such as 200, becomes a
		// ServerFaultException, and non-2xx statuses become the HttpException of that status.
		if (status != 207)
		{
			if (entity != null)
			{
				// Drains the unread body before throwing, so the response isn't left open.
				entity.consumeContent();
			}
			if (status >= 200 && status < 300)
			{
				throw new ServerFaultException("expected a multistatus, got status " + status);
			}
			throw HttpException.create(status, response.getStatusLine().getReasonPhrase());
		}
		if (entity == null)
		{
			throw new ServerFaultException("empty multistatus");
		}
		// The body is read fully into a byte array first, so the parser never reads from the
		// connection, and an oversized body fails before any parsing starts.
		return parsers.create(new ByteArrayInputStream(read(entity, request.getLimit())), uri, properties);
	}


	private static byte[] read(HttpEntity entity, int limit) throws IOException, ServerFaultException
	{
		InputStream in = entity.getContent();
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) >= 0)
			{
				out.write(buffer, 0, read);
				// A limit of zero or less means no cap. The check runs after each chunk is
				// written; with limit 5000 and full 4096-byte reads, it throws after the second
				// read at 8192 bytes.
				if (limit > 0 && out.size() > limit)
				{
					throw new ServerFaultException("response exceeds " + limit + " bytes");
				}
			}
			return out.toByteArray();
		}
		finally
		{
			// Runs on success and on the limit exception alike.
			in.close();
		}
	}


	/**
	 * Request whose HTTP method is the name given at construction, carrying the XML as a UTF-8
	 * entity with an application/xml content type.
	 */
	private static final class DavRequest extends HttpEntityEnclosingRequestBase
	{
		private final String method;


		DavRequest(String method, URI uri, String body) throws IOException
		{
			this.method = method;
			setURI(uri);
			StringEntity entity = new StringEntity(body, "UTF-8");
			entity.setContentType("application/xml; charset=utf-8");
			setEntity(entity);
		}


		@Override
		public String getMethod()
		{
			return method;
		}
	}
}
