package app.discovery;

import android.content.Context;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

import app.provider.Handler;
import httpclient.MultiRequestExecutor;
import model.Record;
import u9.g_2;


/**
 * A discovery handler that looks for the CalDAV service of the login's domain at its well-known URL (RFC 6764), over https first, then
 * http. A multistatus or a redirect from there means the service is found, and the listener is notified.
 */
public class WellKnownHandler implements Handler
{
	private final static String[] SCHEMES = { "https", "http" };


	@Override
	public String resolveName(String internalAddress)
	{
		// this handler knows no provider names
		return null;
	}


	@Override
	public void configure(Context context, int config)
	{
		// nothing to configure
	}


	@Override
	public boolean handle(g_2 executor, Record record, Handler.Listener listener)
	{
		// this handler works with the discovery service's executor and credentials only
		return false;
	}


	@Override
	public boolean handle(MultiRequestExecutor executor, AuthFuture authFuture, app.provider.Handler2.Listener listener)
	{
		if (authFuture == null)
		{
			return false;
		}
		String email;
		try
		{
			email = authFuture.get(30, TimeUnit.SECONDS).email;
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return false;
		}
		catch (TimeoutException e)
		{
			return false;
		}
		String domain = email.substring(email.lastIndexOf('@') + 1);
		for (String scheme : SCHEMES)
		{
			if (probe(executor, URI.create(scheme + "://" + domain + "/.well-known/caldav")))
			{
				listener.onResult(authFuture);
				return true;
			}
		}
		return false;
	}


	private static boolean probe(MultiRequestExecutor executor, URI uri)
	{
		HttpRequestBase propfind = new HttpRequestBase()
		{
			@Override
			public String getMethod()
			{
				return "PROPFIND";
			}
		};
		propfind.setURI(uri);
		propfind.setHeader("Depth", "0");
		try
		{
			HttpResponse response = executor.getClient().execute(propfind);
			if (response.getEntity() != null)
			{
				response.getEntity().consumeContent();
			}
			int status = response.getStatusLine().getStatusCode();
			return status == 207 || status == 301 || status == 302 || status == 307 || status == 308;
		}
		catch (IOException e)
		{
			// no server or no service there
			propfind.abort();
			return false;
		}
	}
}
