package testutil;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.taltevel.auerswald.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;


/**
 * Debian's Radicale (CalDAV/CardDAV server) for tests: started on 127.0.0.1 on a free port, with a temporary storage folder and one htpasswd
 * user. It can create calendars and address books and put resources.
 * <p>
 * <pre>
 * try (Radicale radicale = Radicale.start()) {
 *     String calendar = radicale.createCalendar("cal");
 *     radicale.put(calendar + "event1.ics", "text/calendar", ics);
 *     ... point the client at calendar with radicale.user / radicale.password ...
 * }
 * </pre>
 */
public final class Radicale implements AutoCloseable
{
	public final String user = "test";
	public final String password = "test";

	private final File dir;
	private final int port;
	private final Process process;
	private final boolean tls;


	private Radicale(File dir, int port, Process process, boolean tls)
	{
		this.dir = dir;
		this.port = port;
		this.process = process;
		this.tls = tls;
	}


	/**
	 * Start a server and wait until it answers.
	 */
	public static Radicale start() throws IOException
	{
		return start(false);
	}


	/**
	 * Start a server that answers over TLS only, with a self-signed certificate for 127.0.0.1 made by openssl (see {@link #certificate()}).
	 */
	public static Radicale startTls() throws IOException
	{
		return start(true);
	}


	private static Radicale start(boolean tls) throws IOException
	{
		File dir = Files.createTempDirectory("radicale").toFile();
		File storage = new File(dir, "collections");
		File users = new File(dir, "users");
		File config = new File(dir, "config");
		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
		{
			port = socket.getLocalPort();
		}
		Files.write(users.toPath(), "test:test\n".getBytes(StandardCharsets.UTF_8));
		String conf = "[server]\nhosts = 127.0.0.1:" + port + "\n" + (tls ? makeCertificate(dir) : "") + "[auth]\ntype = htpasswd\nhtpasswd_filename = " + users.getAbsolutePath()
			+ "\nhtpasswd_encryption = plain\n" + "[rights]\ntype = owner_only\n" + "[storage]\nfilesystem_folder = " + storage.getAbsolutePath()
			+ "\n" + "[logging]\nlevel = warning\n";
		Files.write(config.toPath(), conf.getBytes(StandardCharsets.UTF_8));

		ProcessBuilder builder = new ProcessBuilder("radicale", "--config", config.getAbsolutePath());
		builder.redirectErrorStream(true);
		builder.redirectOutput(new File(dir, "radicale.log"));
		Process process = builder.start();
		Radicale radicale = new Radicale(dir, port, process, tls);

		long deadline = System.currentTimeMillis() + 30000;
		while (true)
		{
			try (Socket socket = new Socket())
			{
				socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
				break;
			}
			catch (IOException e)
			{
				if (!process.isAlive() || System.currentTimeMillis() > deadline)
				{
					radicale.close();
					throw new IOException("radicale did not start: " + new String(Files.readAllBytes(new File(dir, "radicale.log").toPath())));
				}
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e1)
				{
					throw new IOException(e1);
				}
			}
		}
		// let Radicale create the user's principal collection
		radicale.request("PROPFIND", "/" + radicale.user + "/", null, null, "0");
		return radicale;
	}


	/**
	 * Makes the key and the certificate in the given folder.
	 *
	 * @return The lines of the server configuration that use them.
	 */
	private static String makeCertificate(File dir) throws IOException
	{
		File key = new File(dir, "key.pem");
		File certificate = new File(dir, "cert.pem");
		Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=127.0.0.1",
			"-addext", "subjectAltName=IP:127.0.0.1", "-keyout", key.getAbsolutePath(), "-out", certificate.getAbsolutePath()).redirectErrorStream(true)
			.redirectOutput(new File(dir, "openssl.log")).start();
		try
		{
			if (openssl.waitFor() != 0)
			{
				throw new IOException("openssl failed: " + new String(Files.readAllBytes(new File(dir, "openssl.log").toPath())));
			}
		}
		catch (InterruptedException e)
		{
			throw new IOException(e);
		}
		return "ssl = True\ncertificate = " + certificate.getAbsolutePath() + "\nkey = " + key.getAbsolutePath() + "\n";
	}


	/**
	 * @return The certificate of a server started by {@link #startTls()}.
	 */
	public X509Certificate certificate() throws IOException
	{
		try (InputStream in = new FileInputStream(new File(dir, "cert.pem")))
		{
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException(e);
		}
	}


	/**
	 * @return The server's root URL, ending with '/'.
	 */
	public String url()
	{
		return (tls ? "https" : "http") + "://127.0.0.1:" + port + "/";
	}


	/**
	 * @return The URL of the user's principal collection, ending with '/'.
	 */
	public String userUrl()
	{
		return url() + user + "/";
	}


	/**
	 * Adds an account of the app's type for the user, with the given user data and the user's name as USER; its password is stored as the
	 * setups store it.
	 */
	public Account addAccount(Context context, Bundle userData)
	{
		Account account = new Account(user, context.getString(R.string.account_type));
		userData.putString("USER", user);
		AccountManager.get(context).addAccountExplicitly(account, new UserCredentialsSecret(context, user, password, null).toString(), userData);
		return account;
	}


	/**
	 * Create a calendar collection (MKCALENDAR) below the user's collection.
	 *
	 * @return Its URL, ending with '/'.
	 */
	public String createCalendar(String name) throws IOException
	{
		String path = "/" + user + "/" + name + "/";
		Response response = request("MKCALENDAR", path, null, null, null);
		check(response, "MKCALENDAR " + path);
		return url() + path.substring(1);
	}


	/**
	 * Create an address book collection (extended MKCOL) below the user's collection.
	 *
	 * @return Its URL, ending with '/'.
	 */
	public String createAddressBook(String name) throws IOException
	{
		String path = "/" + user + "/" + name + "/";
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<D:mkcol xmlns:D=\"DAV:\" xmlns:CR=\"urn:ietf:params:xml:ns:carddav\"><D:set><D:prop>"
			+ "<D:resourcetype><D:collection/><CR:addressbook/></D:resourcetype><D:displayname>" + name + "</D:displayname>"
			+ "</D:prop></D:set></D:mkcol>";
		Response response = request("MKCOL", path, "application/xml; charset=utf-8", body, null);
		check(response, "MKCOL " + path);
		return url() + path.substring(1);
	}


	/**
	 * Put a resource.
	 *
	 * @param resourceUrl
	 *         The full URL of the resource.
	 * @return Its ETag as the server sent it.
	 */
	public String put(String resourceUrl, String contentType, String body) throws IOException
	{
		String path = resourceUrl.startsWith(url()) ? resourceUrl.substring(url().length() - 1) : resourceUrl;
		Response response = request("PUT", path, contentType + "; charset=utf-8", body, null);
		check(response, "PUT " + path);
		return response.headers.get("etag");
	}


	/**
	 * Get a resource.
	 *
	 * @return The response, status 404 if there's none.
	 */
	public Response get(String resourceUrl) throws IOException
	{
		String path = resourceUrl.startsWith(url()) ? resourceUrl.substring(url().length() - 1) : resourceUrl;
		return request("GET", path, null, null, null);
	}


	/**
	 * Send a request as the user.
	 */
	public Response request(String method, String path, String contentType, String body, String depth) throws IOException
	{
		byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		try (Socket socket = tls ? trustingSocketFactory().createSocket("127.0.0.1", port) : new Socket("127.0.0.1", port))
		{
			socket.setSoTimeout(30000);
			StringBuilder head = new StringBuilder();
			head.append(method).append(' ').append(path).append(" HTTP/1.0\r\n");
			head.append("Host: 127.0.0.1:").append(port).append("\r\n");
			head.append("Authorization: Basic ")
				.append(Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8))).append("\r\n");
			if (contentType != null)
			{
				head.append("Content-Type: ").append(contentType).append("\r\n");
			}
			if (depth != null)
			{
				head.append("Depth: ").append(depth).append("\r\n");
			}
			head.append("Content-Length: ").append(data.length).append("\r\n");
			head.append("Connection: close\r\n\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			out.write(data);
			out.flush();

			InputStream in = socket.getInputStream();
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) >= 0)
			{
				all.write(buffer, 0, read);
			}
			String text = new String(all.toByteArray(), StandardCharsets.UTF_8);
			int split = text.indexOf("\r\n\r\n");
			String[] lines = (split < 0 ? text : text.substring(0, split)).split("\r\n");
			Response response = new Response();
			response.status = Integer.parseInt(lines[0].split(" ")[1]);
			for (int i = 1; i < lines.length; ++i)
			{
				int colon = lines[i].indexOf(':');
				if (colon > 0)
				{
					response.headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
				}
			}
			response.body = split < 0 ? "" : text.substring(split + 4);
			return response;
		}
	}


	private SSLSocketFactory trustingSocketFactory() throws IOException
	{
		try
		{
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			trusted.load(null, null);
			trusted.setCertificateEntry("radicale", certificate());
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(trusted);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustManagers.getTrustManagers(), null);
			return sslContext.getSocketFactory();
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException(e);
		}
	}


	private static void check(Response response, String what) throws IOException
	{
		if (response.status / 100 != 2)
		{
			throw new IOException(what + " failed with " + response.status + ": " + response.body);
		}
	}


	/**
	 * Stop the server and remove its files.
	 */
	@Override
	public void close()
	{
		process.destroy();
		try
		{
			process.waitFor();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		delete(dir);
	}


	private static void delete(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				delete(child);
			}
		}
		file.delete();
	}


	/**
	 * A response: status, headers (names in lower case) and body.
	 */
	public static final class Response
	{
		public int status;
		public final Map<String, String> headers = new LinkedHashMap<String, String>();
		public String body;
	}
}
