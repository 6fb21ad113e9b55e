package app.dav2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import org.apache.http.Header;
import app.dav.DavOptions;
import resolver.TokenResolver;
import webdav.HrefListProperty2;
import webdav.ResourceTypeProperty;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;

import app.dav.DavDeleteRequest;
import app.dav.DavGetRequest;
import app.dav.DavPropFind;
import app.dav.DavPut;
import app.dav.DavSyncCollection;
import app.dav.DrateRixMultiget;
import core.CalendarComponent;
import core.CalendarFactory;
import core.ContentReader;
import errors.AuthFailureException;
import errors.DavNotFoundException;
import errors.ProcessingException;
import errors.StatusException;
import logging.Logger;
import org.dmfs.mimedir.vcard.VCard;
import util.CertificateUtils;
import webdav.DavProperty;
import webdav.DavResponse;
import webdav.MultistatusCallback;
import webdav.TextProperty;
import webdav.CurrentUserPrivilegeSetProperty;


/**
 * The CardDAV client of an address book collection (RFC 6352). {@link #sync(String)} lists the members that were added, changed or deleted
 * since a sync-token (a sync-collection REPORT, RFC 6578), or all members if there is no token or the server can't tell (PROPFIND). The
 * cards are then fetched with {@link #fetchCards(List)} (addressbook-multiget) or {@link #fetchCard(String)} (GET), and written with
 * {@link #addCard(String, VCard)}, {@link #uploadCard(String, String, VCard)} (PUT with If-None-Match / If-Match) and
 * {@link #deleteCard(String)}.
 * <p>
 * Hrefs are full URLs; ETags are kept unquoted.
 */
public class DavClient extends DavClient2
{
	private static final String TAG = "org.dmfs.dav.CardDav";

	private static final String CARDDAV = "urn:ietf:params:xml:ns:carddav";

	/**
	 * The flags the cards are read with.
	 */
	private static final int VCARD_FLAGS = 0x1d;

	private static final Pattern invalidPathChars = Pattern.compile("[^a-zA-Z0-9_\\.@-]");

	static
	{
		VCard.registerVCard();
	}

	private final Set<String> addedItems = new LinkedHashSet<String>();
	private final Set<String> changedItems = new LinkedHashSet<String>();
	private final Set<String> deletedItems = new LinkedHashSet<String>();

	/**
	 * Keyed by full href; values are unquoted.
	 */
	private final Map<String, String> etags = new HashMap<String, String>();

	/**
	 * Filled by fetchCards and drained by fetchCard.
	 */
	private final Map<String, VCard> cardCache = new HashMap<String, VCard>();

	private boolean incremental = false;
	private String syncToken;


	public DavClient(String addressbookUrl)
	{
		super(addressbookUrl);
	}


	/**
	 * Lists the members of the address book. With a non-empty sync-token only the changes since that token are listed, otherwise all members
	 * are listed as added. If the server refuses the token, all members are listed. If it doesn't support sync-collection at all, a PROPFIND
	 * lists all members.
	 *
	 * @param syncToken
	 *         The sync-token of the last sync, or <code>null</code>.
	 */
	public void sync(String syncToken) throws IOException, AuthFailureException, ProcessingException
	{
		try
		{
			syncCollection(syncToken == null ? "" : syncToken);
		}
		catch (DavNotFoundException e)
		{
			throw e;
		}
		catch (StatusException e)
		{
			if (!TextUtils.isEmpty(syncToken)
				&& (e.statusCode == HttpStatus.SC_FORBIDDEN || e.statusCode == HttpStatus.SC_GONE || e.statusCode == HttpStatus.SC_PRECONDITION_FAILED
					|| e.statusCode == HttpStatus.SC_CONFLICT || e.statusCode == HttpStatus.SC_BAD_REQUEST))
			{
				// the token is no longer valid, list everything
				Logger.info(TAG, "sync-token rejected, retrying with full sync");
				try
				{
					syncCollection("");
					return;
				}
				catch (StatusException e2)
				{
					// fall back to PROPFIND below
				}
			}
			Logger.info(TAG, "sync-collection failed with " + e.statusCode + ", using PROPFIND");
			propfindItems();
		}
	}


	private void clearItems()
	{
		addedItems.clear();
		changedItems.clear();
		deletedItems.clear();
	}


	private void syncCollection(final String token) throws IOException, AuthFailureException, ProcessingException
	{
		clearItems();

		final DavSyncCollection report = new DavSyncCollection(baseUri);
		report.setSyncToken(token);
		report.addProperty(DavProperty.createDefault("getetag"));
		report.addProperty(DavProperty.createDefault("getcontenttype"));

		report.setFilter(new MultistatusCallback()
		{
			@Override
			public boolean onResponse(DavResponse response)
			{
				String href = response.getHref().toString();
				if (isCollection(response))
				{
					return true;
				}
				if (response.getStatus() == HttpStatus.SC_NOT_FOUND)
				{
					// the member has been removed
					deletedItems.add(href);
				}
				else
				{
					String etag = etagOf(response);
					if (etag != null && isCard(response))
					{
						etags.put(href, etag);
						if (!TextUtils.isEmpty(token) && response.getStatus() == HttpStatus.SC_OK)
						{
							changedItems.add(href);
						}
						else
						{
							addedItems.add(href);
						}
					}
				}
				response.clear();
				return true;
			}
		});

		if (execute(report))
		{
			syncToken = report.getSyncToken();
			incremental = !TextUtils.isEmpty(token);
			Logger.trace(TAG, "sync-token: " + syncToken);
		}
		else if (report.getStatusCode2() == HttpStatus.SC_NOT_FOUND)
		{
			throw new DavNotFoundException("sync-collection on '" + baseUri + "' failed with 404 Not Found " + report.getResponseText());
		}
		else
		{
			throw new StatusException(report.getStatusCode2(), "sync-collection", report.getResponseText());
		}
	}


	private void propfindItems() throws IOException, AuthFailureException, ProcessingException
	{
		clearItems();

		final DavPropFind propFind = new DavPropFind(baseUri);
		propFind.setDepth(1);
		propFind.addProperty(DavProperty.createDefault("getetag"));
		propFind.addProperty(DavProperty.createDefault("getcontenttype"));

		propFind.setFilter(new MultistatusCallback()
		{
			@Override
			public boolean onResponse(DavResponse response)
			{
				if (!isCollection(response))
				{
					String etag = etagOf(response);
					if (etag != null && isCard(response))
					{
						String href = response.getHref().toString();
						etags.put(href, etag);
						addedItems.add(href);
					}
				}
				response.clear();
				return true;
			}
		});

		if (execute(propFind))
		{
			incremental = false;
			syncToken = null;
		}
		else if (propFind.getStatusCode2() == HttpStatus.SC_NOT_FOUND)
		{
			throw new DavNotFoundException("propfind on '" + baseUri + "' failed with 404 Not Found " + propFind.getResponseText());
		}
		else
		{
			throw new StatusException(propFind.getStatusCode2(), "propfind", propFind.getResponseText());
		}
	}


	private boolean isCollection(DavResponse response)
	{
		String path = response.getHref().getPath();
		String basePath = baseUri.getPath();
		return path == null || path.equals(basePath) || (path + "/").equals(basePath) || path.endsWith("/");
	}


	private static String etagOf(DavResponse response)
	{
		DavProperty prop = response.getPropertyByName("getetag");
		if (prop instanceof TextProperty && (prop.getStatus() == 200 || prop.getStatus() == 0))
		{
			String etag = ((TextProperty) prop).getText();
			if (etag != null && (etag.startsWith("W/") || etag.startsWith("w/")))
			{
				etag = etag.substring(2);
			}
			return TextUtils.isEmpty(etag) ? null : CertificateUtils.unquote(etag);
		}
		return null;
	}


	/**
	 * A member without content type counts as a card; one with a content type must be a vCard.
	 */
	private static boolean isCard(DavResponse response)
	{
		DavProperty prop = response.getPropertyByName("getcontenttype");
		if (prop instanceof TextProperty && prop.getStatus() == 200)
		{
			String type = ((TextProperty) prop).getText();
			if (!TextUtils.isEmpty(type))
			{
				type = type.toLowerCase();
				return type.startsWith("text/vcard") || type.startsWith("text/x-vcard") || type.startsWith("text/directory");
			}
		}
		return true;
	}


	public Iterator<String> getAddedItems()
	{
		return addedItems.iterator();
	}


	public Iterator<String> getChangedItems()
	{
		return changedItems.iterator();
	}


	public Iterator<String> getDeletedItems()
	{
		return deletedItems.iterator();
	}


	/**
	 * @return The unquoted ETag of the member with the given href, as listed by the last sync or written, or <code>null</code>.
	 */
	public String getEtag(String href)
	{
		return etags.get(href);
	}


	/**
	 * @return <code>true</code> if the last sync listed the changes since a sync-token (members not listed are unchanged), <code>false</code>
	 *         if it listed all members.
	 */
	public boolean isSyncComplete()
	{
		return incremental;
	}


	/**
	 * @return The sync-token the server returned with the last sync, or <code>null</code>.
	 */
	public String getSyncToken()
	{
		return syncToken;
	}


	/**
	 * @return The current ctag (calendarserver.org getctag) of the address book, or its sync-token if it has no ctag, or <code>null</code>.
	 */
	public String getCTag() throws IOException, AuthFailureException, ProcessingException
	{
		DavPropFind propFind = new DavPropFind(baseUri);
		propFind.setDepth(0);
		TextProperty ctag = new TextProperty("getctag", "http://calendarserver.org/ns/");
		TextProperty token = new TextProperty("sync-token", "DAV:");
		propFind.addProperty(ctag);
		propFind.addProperty(token);
		if (!execute(propFind))
		{
			throw new StatusException(propFind.getStatusCode2(), "propfind", propFind.getResponseText());
		}
		return !TextUtils.isEmpty(ctag.getText()) ? ctag.getText() : token.getText();
	}


	/**
	 * Fetch the cards of the given hrefs with one addressbook-multiget. {@link #fetchCard(String)} returns them then without a request.
	 */
	public void fetchCards(List<String> hrefs) throws IOException, AuthFailureException, ProcessingException
	{
		cardCache.clear();
		if (hrefs == null || hrefs.isEmpty())
		{
			return;
		}
		DrateRixMultiget multiget = new DrateRixMultiget(baseUri);
		multiget.addProperty(DavProperty.createDefault("getetag"));
		multiget.addProperty(DavProperty.create("address-data", CARDDAV));
		multiget.addHrefs(hrefs);
		multiget.setFilter(new MultistatusCallback()
		{
			@Override
			public boolean onResponse(DavResponse response)
			{
				DavProperty data = response.getProperty("address-data", CARDDAV);
				String etag = etagOf(response);
				if (data instanceof TextProperty && !((TextProperty) data).isBlank() && data.getStatus() == 200)
				{
					try
					{
						VCard card = parse(new ByteArrayInputStream(((TextProperty) data).getText().getBytes("UTF-8")));
						if (card != null)
						{
							String href = response.getHref().toString();
							card.setLabel(etag);
							if (etag != null)
							{
								etags.put(href, etag);
							}
							cardCache.put(href, card);
						}
					}
					catch (IOException e)
					{
						Logger.warn(TAG, "can't parse vCard of " + response.getHref(), e);
					}
				}
				response.clear();
				return true;
			}
		});
		if (!execute(multiget))
		{
			Logger.notice(TAG, "multiget failed with " + multiget.getStatusCode2());
		}
	}


	/**
	 * @return The card with the given href, with its ETag as label, or <code>null</code> if it can't be had.
	 */
	public VCard fetchCard(String href) throws IOException, AuthFailureException, ProcessingException
	{
		String url = baseUri.resolve(href).toString();
		VCard card = cardCache.remove(url);
		if (card != null)
		{
			return card;
		}

		DavGetRequest get = new DavGetRequest(baseUri.resolve(href));
		if (!execute(get))
		{
			if (get.getEntity() != null)
			{
				get.getEntity().consumeContent();
			}
			return null;
		}
		try
		{
			card = parse(get.getContent());
		}
		finally
		{
			get.getEntity().consumeContent();
		}
		if (card != null)
		{
			String etag = CertificateUtils.unquote(get.getEtag());
			card.setLabel(etag);
			etags.put(url, etag);
		}
		return card;
	}


	private static VCard parse(InputStream in) throws IOException
	{
		try
		{
			CalendarComponent component = CalendarFactory.parse(new ContentReader(in, "UTF-8", VCARD_FLAGS), VCARD_FLAGS);
			return component instanceof VCard ? (VCard) component : null;
		}
		catch (InstantiationException e)
		{
			throw new IOException("can't create vCard", e);
		}
		catch (parser.VCardParseException e)
		{
			throw new IOException("invalid vCard", e);
		}
	}


	/**
	 * @return A full URL of a new member of the address book, named after <code>name</code> without characters unsafe in URLs.
	 */
	public String toSafeUri(String name)
	{
		return baseUri.resolve(invalidPathChars.matcher(name).replaceAll("")).toString();
	}


	/**
	 * Create a new card at the given href. It fails if there is a member at the href already.
	 *
	 * @return The new ETag, "no etag returned" if the server sent none, or <code>null</code> if the card has not been stored.
	 */
	public String addCard(String href, VCard card) throws IOException, AuthFailureException, ProcessingException
	{
		return put(href, null, card);
	}


	/**
	 * Replace the card at the given href, if its ETag is still the given one.
	 *
	 * @return The new ETag, "no etag returned" if the server sent none.
	 * @throws StatusException
	 *         if the card has not been stored, e.g. 412 if it has been changed on the server.
	 */
	public String uploadCard(String href, String etag, VCard card) throws IOException, AuthFailureException, ProcessingException
	{
		String result = put(href, etag, card);
		if (result == null)
		{
			throw new StatusException(lastStatus, "PUT", "could not upload " + href);
		}
		return result;
	}


	private int lastStatus;


	private String put(String href, String etag, VCard card) throws IOException, AuthFailureException, ProcessingException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		card.writeTo(out);
		URI uri = baseUri.resolve(href);
		DavPut put = new DavPut(uri);
		put.setContentType("text/vcard; charset=utf-8");
		ByteArrayEntity entity = new ByteArrayEntity(out.toByteArray());
		entity.setContentType("text/vcard; charset=utf-8");
		put.setEntity(entity);
		if (etag == null)
		{
			put.setIfNoneMatch();
		}
		else
		{
			put.setIfMatch(etag);
		}
		boolean success = execute(put);
		lastStatus = put.getStatusCode2();
		if (success)
		{
			String newEtag = put.getEtag();
			etags.put(uri.toString(), newEtag);
			return newEtag;
		}
		Logger.notice(TAG, "PUT " + uri + " failed with " + lastStatus);
		return null;
	}


	/**
	 * Delete the card at the given href.
	 *
	 * @return <code>true</code> if the card has been deleted or wasn't there.
	 */
	public boolean deleteCard(String href) throws IOException, AuthFailureException, ProcessingException
	{
		if (TextUtils.isEmpty(href))
		{
			return false;
		}
		DavDeleteRequest delete = new DavDeleteRequest(baseUri.resolve(href));
		boolean success = execute(delete);
		int status = delete.getStatusCode2();
		if (success || status == HttpStatus.SC_NO_CONTENT || status == HttpStatus.SC_NOT_FOUND)
		{
			etags.remove(baseUri.resolve(href).toString());
			return true;
		}
		return false;
	}

	/*
	 * Address book discovery, used by the account setup.
	 */

	private boolean discoveryActive;
	private String verifierType;
	private String verifierData;
	private String clientCertificateAlias;
	private DavOptions options;


	/**
	 * Finds the address books of the current user: those in the address book home sets of the principals found at the given path (or the
	 * well-known CardDAV URL), and the given path itself if it's an address book or holds some.
	 *
	 * @return A map of the address book URLs to their display names, in the order found.
	 */
	public Map<String, String> findAddressBooks(String path) throws IOException, AuthFailureException, ProcessingException
	{
		discoveryActive = true;
		try
		{
			Map<String, String> result = new LinkedHashMap<String, String>();
			List<String> candidates = new ArrayList<String>();
			if (!TextUtils.isEmpty(path) && !"/".equals(path))
			{
				candidates.add(path.endsWith("/") ? path : path + "/");
			}
			candidates.add("/.well-known/carddav");
			candidates.add("/");
			for (String principal : discoverPrincipals(candidates))
			{
				for (String homeSet : principalHrefs(principal, "addressbook-home-set"))
				{
					collectAddressBooks(homeSet, result);
				}
			}
			if (!TextUtils.isEmpty(path) && !"/".equals(path))
			{
				collectAddressBooks(candidates.get(0), result);
			}
			return result;
		}
		finally
		{
			discoveryActive = false;
		}
	}


	private List<String> principalHrefs(String principal, String name) throws IOException, AuthFailureException, ProcessingException
	{
		DavPropFind propFind = new DavPropFind(baseUri.resolve(principal));
		propFind.setDepth(0);
		HrefListProperty2 property = new HrefListProperty2(name, CARDDAV);
		propFind.addProperty(property);
		if (execute(propFind) && property.getHrefs() != null)
		{
			return property.getHrefs();
		}
		return new ArrayList<String>();
	}


	/**
	 * Adds the address books at the given collection and its members to the result.
	 */
	private void collectAddressBooks(String href, Map<String, String> result) throws IOException, AuthFailureException, ProcessingException
	{
		DavPropFind propFind = new DavPropFind(baseUri.resolve(href));
		propFind.setDepth(1);
		propFind.addProperty(DavProperty.create(ResourceTypeProperty.getPropertyName(), "DAV:"));
		propFind.addProperty(DavProperty.createDefault("displayname"));
		if (!execute(propFind))
		{
			return;
		}
		Iterator<DavResponse> responses = propFind.getResponses();
		while (responses != null && responses.hasNext())
		{
			DavResponse response = responses.next();
			DavProperty types = response.getPropertyByName("resourcetype");
			if (!(types instanceof ResourceTypeProperty) || !((ResourceTypeProperty) types).hasProperty(CARDDAV + ":addressbook"))
			{
				continue;
			}
			String url = baseUri.resolve(response.getHref()).toString();
			DavProperty name = response.getPropertyByName("displayname");
			String displayName = name instanceof TextProperty && !((TextProperty) name).isBlank() ? ((TextProperty) name).getText() : null;
			if (TextUtils.isEmpty(displayName))
			{
				String trimmed = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
				displayName = trimmed.substring(trimmed.lastIndexOf('/') + 1);
			}
			if (!result.containsKey(url))
			{
				result.put(url, displayName);
			}
		}
	}


	/**
	 * Returns the first principal URL found by the last discovery, or <code>null</code>.
	 */
	public String getPrincipal()
	{
		List<String> principals = getPrincipalUrls();
		return principals == null || principals.isEmpty() ? null : principals.get(0);
	}


	/**
	 * Returns the first value of the given header in the server's OPTIONS response, or <code>null</code> (also if the request fails). The OPTIONS request is sent on the
	 * first call.
	 */
	public String getResponseHeader(String name)
	{
		if (options == null)
		{
			options = new DavOptions(baseUri);
			try
			{
				execute(options);
			}
			catch (Exception e)
			{
				Logger.info(TAG, "OPTIONS failed: " + e);
			}
		}
		List<Header> headers = options.getResponseHeaders(name);
		return headers == null || headers.isEmpty() ? null : headers.get(0).getValue();
	}


	/**
	 * Sends a new OPTIONS request (its headers are those {@link #getResponseHeader(String)} returns) and tells whether the server supports CardDAV,
	 * then tests the credentials with a PROPFIND of the base URI (servers answer OPTIONS without checking them). A failed request (network, TLS,
	 * authentication) throws.
	 */
	public boolean detectDavSupport() throws IOException, AuthFailureException, ProcessingException
	{
		options = new DavOptions(baseUri);
		if (!execute(options) || !options.hasDavFeature("addressbook") || !options.supportsMethod("PROPFIND"))
		{
			return false;
		}
		DavPropFind propFind = new DavPropFind(baseUri);
		propFind.setDepth(0);
		propFind.addProperty(DavProperty.create(ResourceTypeProperty.getPropertyName(), "DAV:"));
		return execute(propFind);
	}


	/**
	 * Whether the server's OPTIONS response names WebDAV access control (RFC 3744).
	 */
	public boolean supportsAccessControl()
	{
		getResponseHeader("DAV");
		return options != null && options.hasDavFeature("access-control");
	}


	private Set<String> privileges;


	/**
	 * Whether the current user has the given privilege ("read", "write", ...) on the collection at the base url. The privileges are read on the first
	 * call.
	 */
	public boolean isPropertyAllowed(String privilege) throws IOException, AuthFailureException, ProcessingException
	{
		if (privileges == null)
		{
			privileges = new HashSet<String>();
			DavPropFind propFind = new DavPropFind(baseUri);
			propFind.setDepth(0);
			propFind.addProperty(DavProperty.create(CurrentUserPrivilegeSetProperty.getPropertyName(), "DAV:"));
			if (execute(propFind))
			{
				Iterator<DavResponse> responses = propFind.getResponses();
				while (responses != null && responses.hasNext())
				{
					DavProperty property = responses.next().getPropertyByName(CurrentUserPrivilegeSetProperty.getPropertyName());
					if (property instanceof CurrentUserPrivilegeSetProperty)
					{
						privileges.addAll(((CurrentUserPrivilegeSetProperty) property).getPrivileges());
					}
				}
			}
		}
		return privileges.contains(privilege);
	}


	/**
	 * Whether {@link #findAddressBooks(String)} is running.
	 */
	public boolean isDiscoveryActive()
	{
		return discoveryActive;
	}


	/**
	 * Sets the type and data of the server verification that follows the discovery.
	 */
	public void setVerificationParameters(String type, String data)
	{
		verifierType = type;
		verifierData = data;
	}


	/**
	 * Sets the alias of the client certificate to authenticate with; tokens in the alias are expanded by the given resolver.
	 */
	public void setClientCertificate(String alias, TokenResolver resolver)
	{
		clientCertificateAlias = resolver == null ? alias : DavClient2.expandTokens(alias, resolver);
	}
}
