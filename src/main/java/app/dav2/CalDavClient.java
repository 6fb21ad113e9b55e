/*
 * Talks to a CalDAV server over WebDAV: it finds calendar collections by probing candidate paths
 * and principals, lists one collection's items with their etags, downloads item data, and uploads,
 * creates and deletes items. Each listing (sync via syncCollection, queryItems or propfindItems)
 * clears and refills the added, changed and removed URL sets and adds to the etag map, which the
 * getters then expose. multiget fills calendarCache, and downloadCalendar drains it one entry at a
 * time before falling back to a GET. checkDavSupport stores the OPTIONS response that
 * getHeaderValue and discoverCalendar read. listCalendars must reset seenResourceIds before
 * scanCollections runs, because scanCollections uses that set to drop duplicate resource ids.
 */
package app.dav2;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;

import errors.AuthFailureException;
import errors.DavNotFoundException;
import errors.ProcessingException;
import errors.StatusException;

import app.dav.DavDeleteRequest;
import app.dav.DavGetRequest;
import app.dav.DavOptions;
import app.dav.DavPost;
import app.dav.DavPropFind;
import app.dav.DavPut;
import app.dav.CalDavMultiget;
import app.dav.CalDavQuery;
import app.dav.DavSyncCollection;

import caldav.xml.CompFilter;
import caldav.xml.FilterElement;
import caldav.xml.TimeRange;

import calendar.sync.CalendarResourceHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalDavCalendarResource;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.VTodo;
import org.dmfs.webcal.WebCalFeed;
import org.dmfs.webcal.WebCalResource;

import org.dmfs.webdav.MultiStatusHandlers;
import org.dmfs.webdav.MultiStatusReader;

import webdav.CalendarDescriptionProperty;
import webdav.CalendarHomeSetProperty;
import webdav.CtagProperty;
import webdav.DavProperty;
import webdav.DavResponse;
import webdav.ResourceTypeProperty;
import webdav.SubscribedProperty;
import webdav.TextProperty;
import webdav.MultistatusCallback;
import webdav.HrefListProperty2;
import webdav.MountPointTargetProperty;
import webdav.CurrentUserPrivilegeSetProperty;
import webdav.SupportedCalendarComponentSetProperty;

import net.jalvovia.error.ApiException;
import net.jalvovia.error.HttpException;
import net.jalvovia.error.NotFoundException;
import net.jalvovia.error.ServerFaultException;
import net.jalvovia.error.UnauthorizedException;

import addressdata.AddressDataInfo;
import body.ResponseBodyLimit;
import builders.ClientBuilder;
import builders.ClientConfigBuilder;
import caldav.CalendarProperties;
import xml.CodecRegistry;
import collection.CollectionProperties;
import contactflags.ContactPropertyFlags;
import davclient.ClientRequest;
import davclient.ConfigDefaults;
import davclient.ContactsPropertySet;
import davclient.MultiStatusResponse;
import discovery.DavResponseEntry;
import discovery.LazyValue;
import discovery.ResourceContext;
import discovery.ResourceEntry;
import discovery.ResourceSource;
import executor.MultiRequestExecutor;
import executors.ExecutorHolder;
import filters.FilteredIterable;
import iterables.ConcatIterable;
import logging.Logger;
import core.CalendarComponent;
import core.CalendarFactory;
import core.ContentReader;
import parser.VCardParseException;
import parsing.ResponseParserFactory;
import predicates.UriFilter;
import resourcetypes.ResourceTypeInfo;
import scheduling.SchedulingProperties;
import suppliers.IterableSupplier;
import sync.ItemFilter;
import transforms.Transform;
import util.CertificateUtils;
import xml.XmlElement;
import xml.XmlException;

/**
 * Keeps per-collection state in instance fields, so results are read after each listing call. The
 * URL sets describe only the latest listing, while etags accumulate across listings.
 */
public class CalDavClient extends DavClient2 {
	/**
	 * Matches runs of any characters other than ASCII letters, digits, underscore, dot and hyphen.
	 * cleanUrl deletes every such run, slashes included, so 'x/y z.ics' becomes 'xyz.ics'.
	 */
	private static final Pattern invalidPathChars = Pattern.compile("[^a-zA-Z0-9_\\.-]*");
	/**
	 * Probe paths that listCalendars tries after any path-derived candidates, in this order.
	 * listCalendars copies the array into a list so it can insert its own candidates at the front.
	 */
	protected static final String[] wellKnownPaths = new String[] { "/.well-known/caldav", "/SOGo/dav/", "/groupdav.php/", "/dav/",
			"/caldav/", "/principals/", "/", "/remote.php/caldav/", "/owncloud/remote.php/caldav/" };
	/**
	 * The last OPTIONS result, replaced by checkDavSupport (with the parent's answer when it walks
	 * one level up) or by setCapabilities. It stays null until one of those runs.
	 */
	private DavOptions capabilities;
	/**
	 * Set by sync to VTodo or VEvent. dropWrongComponents uses it to decide whether a downloaded
	 * calendar holds the wanted kind of component.
	 */
	private Class<? extends CalendarComponent> componentClass;
	/**
	 * Holds full href strings. Every listing method clears all three sets before it starts, and
	 * reset2 clears them too.
	 */
	private Set<String> addedUrls = new HashSet<String>();
	/**
	 * Only syncCollection adds to this set, for members the server reports with status 404.
	 */
	private Set<String> removedUrls = new HashSet<String>();
	/**
	 * Only syncCollection adds here, and only when it was given a non-empty token. On a first
	 * sync, every member goes to addedUrls instead.
	 */
	private Set<String> changedUrls = new HashSet<String>();
	/**
	 * Maps a full href string to its etag. Entries are added or overwritten but never removed in
	 * this class, so getEtag can still answer for hrefs from earlier listings.
	 */
	private Map<String, String> etags = new HashMap<String, String>();
	/**
	 * A single parser object shared by multiget and downloadCalendar. It is created on first use
	 * and reset onto new input afterwards.
	 */
	private ContentReader icalParser = null;
	/**
	 * Filled by multiget and keyed by href. downloadCalendar removes an entry when it returns it,
	 * so each prefetched calendar is served only once.
	 */
	private Map<String, VCalendar> calendarCache = new HashMap<String, VCalendar>();
	/**
	 * True after a sync-collection run with a non-empty token, or after reset2. False after the
	 * calendar-query and PROPFIND paths.
	 */
	private boolean incremental = false;
	/**
	 * Starts true. The calendar-query path keeps it true only when both time bounds exist, and
	 * every other path sets it false. sync's 500 fallback reads it to decide whether to switch to
	 * PROPFIND.
	 */
	private boolean fullSync = true;
	/**
	 * Set once any upload gets no usable etag back. Nothing in this class clears it again.
	 */
	private boolean dummyEtag = false;
	/**
	 * Reset at the start of each syncCollection and set when a member response carries 507, the
	 * status that sync-collection uses for a truncated result.
	 */
	private boolean moreToCome = false;
	/**
	 * The sync-token of the last sync-collection report.
	 */
	private String syncToken;
	private Set<String> pendingUrls;
	/**
	 * Resource ids already collected during one listCalendars run. scanCollections reads it
	 * without a null check, so listCalendars must assign a fresh set first.
	 */
	private Set<String> seenResourceIds;
	/**
	 * Passed as the limit of each sync-collection report. sync's 507/403 fallback sets it back to
	 * 0.
	 */
	private int limit = 0;
	/**
	 * When true, discoverCalendar also requests the three contact flag keys.
	 */
	private boolean extraProps = false;
	/**
	 * Time window for the event calendar-query. Only the three-argument constructor sets it, and
	 * both ends must be non-null for a time-range filter to be added.
	 */
	private Time timeStart, timeEnd;
	/**
	 * Optional, and when null every member is kept. The listing callbacks skip hrefs it excludes,
	 * syncCollection reports removals of excluded hrefs to it, and dropWrongComponents tells it to
	 * ignore items.
	 */
	private ItemFilter itemFilter;
	/**
	 * Only the first constructor supplies it. scanCollections collects subscriptions only when it
	 * is non-null, because WebCalResource.fromDavResource takes it.
	 */
	private final Context context;
	/**
	 * Handed to the builders in proppatch and discoverCalendar. Those requests themselves run
	 * through the inherited httpClient.
	 */
	private final MultiStatusHandlers httpClient2;


	/**
	 * Result of creating an item. etag has the same normalisation as uploadEvent. location is the
	 * server's Location resolved against baseUri for a POST, or the caller's path for a PUT.
	 */
	public static class UploadResult {
		public String etag;
		public String location;
	}


	/**
	 * Every constructor sets the same custom property and creates its own MultiStatusHandlers.
	 * This is the only one that keeps a Context, which subscription discovery needs.
	 */
	public CalDavClient(Context context, String homeset_url) {
		super(homeset_url);
		setCustomProperty("CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip", null);
		timeStart = null;
		timeEnd = null;
		this.context = context;
		httpClient2 = new MultiStatusHandlers(new ExtendedPropertiesHolder());
	}


	/**
	 * Has no Context, so scanCollections never yields subscriptions. It also has no time range, so
	 * an event calendar-query leaves fullSync false.
	 */
	public CalDavClient(String homeset_url) {
		super(homeset_url);
		setCustomProperty("CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip", null);
		timeStart = null;
		timeEnd = null;
		this.context = null;
		httpClient2 = new MultiStatusHandlers(new ExtendedPropertiesHolder());

	}


	/**
	 * Keeps start and end for the event calendar-query. Passing null for either one makes sync
	 * leave the range out and report needsFullSync as false.
	 */
	public CalDavClient(String homeset_url, Time start, Time end) {
		super(homeset_url);
		setCustomProperty("CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip", null);
		timeStart = start;
		timeEnd = end;
		this.context = null;
		httpClient2 = new MultiStatusHandlers(new ExtendedPropertiesHolder());
	}


	/**
	 * Runs a depth-1 PROPFIND on the resource's URI and sorts each member into calendars,
	 * subscriptions or collections to descend into. With maxDepth 0 or less it does nothing.
	 * listCalendars passes 1, so the recursive calls receive 0 and return at once, and only direct
	 * members are sorted.
	 */
	private void scanCollections(ResourceSource resource, List<AbstractCalendarResource> collector, int maxDepth) throws IOException, AuthFailureException, ProcessingException {
		String collection_path = "/";
		final String uri = resource.getUri().toString();
		if (maxDepth > 0) {
			try {
				// Adds a trailing slash so the path can be compared with member hrefs in both
				// forms below; for example, '…/dav' gives '/dav/'. If the URI does not parse,
				// collection_path stays '/'.
				collection_path = new URI(uri.endsWith("/") ? uri : uri + "/").getPath();
			}
			catch (URISyntaxException e) {
				e.printStackTrace();
			}

			Logger.trace("org.dmfs.dav.CalDav", "looking for calendars in " + uri);

			// Depth 1 returns the collection itself as well as its members. The path checks in the
			// last branch keep the collection from being descended into again.
			Iterator<DavResponse> responses = propfindCollection(uri, 1);
			// A null result means the request did not succeed, so this resource contributes
			// nothing.
			if (responses == null) {
				return;
			}

			while (responses.hasNext()) {
				final DavResponse response = responses.next();

				// check if this is a calendar collection
				final ResourceTypeProperty resourceTypes = (ResourceTypeProperty) response.getPropertyByName("resourcetype");

				if (resourceTypes == null) {
					// skip the entry
					continue;
				}

				Logger.trace("org.dmfs.dav.CalDav", "resourcetypes " + TextUtils.join(" ", resourceTypes.getProperties()));

				// A calendar needs a collection type, written with the DAV: namespace or an empty
				// one, plus the CalDAV calendar type.
				if ((resourceTypes.hasProperty("DAV::collection") || resourceTypes.hasProperty(":collection"))
					&& (resourceTypes.hasProperty("urn:ietf:params:xml:ns:caldav:calendar") )) {
					// this is a calendar

					try {
						final CalDavCalendarResource calendar = new CalDavCalendarResource(response, resource);

						// An empty or missing resource-id skips de-duplication, so such a calendar
						// is added without the seenResourceIds check.
						final String resourceId = calendar.getResourceId();

						if (!TextUtils.isEmpty(resourceId)) {
							if (seenResourceIds.contains(resourceId)) {
								Logger.info("org.dmfs.dav.CalDav", "skipping duplicate resource " + calendar.getUri() + " with ressource-id "
										+ resourceId);
								// skip it
								continue;
							}
							else {
								Logger.info("org.dmfs.dav.CalDav", "adding resource-id " + resourceId + " for " + calendar.getUri());
								seenResourceIds.add(resourceId);
							}
						}

						collector.add(calendar);
					}
					catch (IllegalArgumentException e) {
						// that didn't work
						Logger.e("org.dmfs.dav.CalDav", "could not load calendar resource at " + response.getHref().toString(), e);
					}

				}
				else if (context != null
						&& (resourceTypes.hasProperty("DAV::collection") && resourceTypes
								.hasProperty("http://calendarserver.org/ns/:subscribed"))) {
					// Subscriptions are recognised only with the exact 'DAV::collection' form, not
					// ':collection', and only when a Context exists. A failed conversion is logged
					// and the member skipped.
					try {
						// the resource is a subscription
						WebCalResource resourceObj = WebCalResource.fromDavResource(context, response);
						collector.add(resourceObj);
					}
					catch (IllegalArgumentException e) {
						// that didn't work
						Logger.e("org.dmfs.dav.CalDav", "could not load subscription resource at " + response.getHref().toString(), e);
					}
				}
				else if (((resourceTypes.hasProperty("DAV::collection") || resourceTypes.hasProperty(":collection"))
						&& !resourceTypes.hasProperty("urn:ietf:params:xml:ns:carddav:addressbook") && !resourceTypes
							.hasProperty("http://calendarserver.org/ns/:calendar-proxy-write") && !resourceTypes
							.hasProperty("http://calendarserver.org/ns/:calendar-proxy-read")) && !resourceTypes
							.hasProperty("http://calendarserver.org/ns/:notification")
						&& !resourceTypes.hasProperty("urn:ietf:params:xml:ns:caldav:schedule-inbox")
						&& !resourceTypes.hasProperty("http://yahoo.com/ns/:mountpoint")

						&& !response.getHref().getPath().equals(collection_path)
						&& !response.getHref().getPath().equals(collection_path.substring(0, collection_path.length() - 1))) {

					// Reached for other collections that are not address books, proxies,
					// notifications, schedule inboxes or mount points, and whose href path is
					// neither collection_path nor collection_path without its final slash.
					// Scanning '/dav/' skips both '/dav/' and '/dav'.
					Logger.trace("org.dmfs.dav.CalDav", "non-calendar collection found at " + response.getHref().toString());

					// Wraps the member as a new scan root that keeps the parent's context, so
					// calendars found below it are built with the same ResourceContext.
					final ResourceSource subdir = new ResourceSource() {

						@Override
						public URI getUri() {
							return response.getHref();
						}


						@Override
						public ResourceContext getContext() {
							return resource.getContext();
						}
					};

					// A ProcessingException or OutOfMemoryError in one subcollection is logged and
					// swallowed, so the remaining members are still examined. IOException and
					// AuthFailureException still propagate.
					try {
						// recursively search for calendars
						scanCollections(subdir, collector, maxDepth - 1);
					}
					catch (ProcessingException e) {
						Logger.trace("org.dmfs.dav.CalDav", "got authorization error during scan of " + response.getHref().toString()
								+ " - ignoring ...");
					}
					catch (OutOfMemoryError e) {
						Logger.trace("org.dmfs.dav.CalDav", "ran out of memory during scan of " + response.getHref().toString() + " - ignoring ...");
					}


				}
			}
		}
	}


	/**
	 * Upload the data for an event. This returns the new etag of the uploaded event or <code>null</code> if the upload wasn't
	 * successful.
	 * 
	 * @return the new etag of the updated event
	 */
	private String uploadEvent(CalendarResourceHolder resource, String path, String etag, VCalendar cal, boolean if_none_match) throws IOException, AuthFailureException, ProcessingException {
		// PUTs to the path resolved against baseUri. createEvent passes if_none_match true for
		// creation, while updateEvent makes the write conditional on the known etag through
		// setIfMatch.
		final DavPut davPut = new DavPut(baseUri.resolve(path));

		davPut.setContentType("text/calendar; charset=utf-8");

		final DavBodyEntity eEntity = new DavBodyEntity(cal);
		davPut.setEntity(eEntity);
		if (if_none_match) {
			davPut.setIfNoneMatch();
		}
		else {
			davPut.setIfMatch(etag);
		}

		if (execute(davPut)) {
			String new_etag = davPut.getEtag();
			final String location = davPut.getLocation();

			// An empty or null etag, or either of the two literal replies in the condition,
			// becomes the fixed marker string. dummyEtag records that this happened so callers can
			// check hasDummyEtags.
			if (TextUtils.equals("no etag returned by david webbox", new_etag) || TextUtils.equals("no etag returned", new_etag)
					|| TextUtils.isEmpty(new_etag)) {
				new_etag = ":::<<<<org.dmfs.dav.caldav dummy etag>>>>:::";
				dummyEtag = true;
			}

			// Weak etags lose their two-character prefix before CertificateUtils.unquote: for
			// 'W/"abc"' only the part after 'W/' is passed on.
			if (new_etag != null && (new_etag.startsWith("w/") || new_etag.startsWith("W/"))) {
				new_etag = CertificateUtils.unquote(new_etag.substring(2));
			}

			return new_etag;
		}
		else if ((davPut.getStatusCode2() == HttpStatus.SC_PRECONDITION_FAILED || davPut.getStatusCode2() == HttpStatus.SC_INTERNAL_SERVER_ERROR)
				&& !if_none_match) {
			// try again with unquoted etag
			final DavPut retryPut = new DavPut(baseUri.resolve(path));
			// This second attempt is made only for updates whose first PUT got 412 or 500. A fresh
			// request and entity carry the same calendar, and setIfMatchUnquoted sends the etag.
			// Its result gets the marker handling but not the weak-prefix stripping.
			retryPut.setContentType("text/calendar; charset=utf-8");
			retryPut.setEntity(new DavBodyEntity(cal));
			Logger.notice("org.dmfs.dav.CalDav", "upload failed with error 412 or 500, triggering unqoted ETag workaround.");
			retryPut.setIfMatchUnquoted(etag);
			if (execute(retryPut)) {
				String new_etag = retryPut.getEtag();

				if (TextUtils.equals("no etag returned by david webbox", new_etag) || TextUtils.equals("no etag returned", new_etag)
						|| TextUtils.isEmpty(new_etag)) {
					new_etag = ":::<<<<org.dmfs.dav.caldav dummy etag>>>>:::";
					dummyEtag = true;
				}
				return new_etag;
			}
		}
		// Reached when the upload and any retry fail: the first entity is written to the log and
		// null is returned, which createEvent passes on as a null etag.
		Logger.notice("org.dmfs.dav.CalDav", "could not upload data:\n");
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		eEntity.writeTo(out);
		Logger.notice("org.dmfs.dav.CalDav", out.toString());
		return null;
	}


	/**
	 * POSTs the calendar to the collection's add-member URI. On success, a present Location is
	 * resolved against baseUri and the etag gets the same marker and weak-prefix handling as
	 * uploadEvent. On failure the body is logged and null is returned, which makes createEvent
	 * fall back to PUT.
	 */
	private UploadResult addMember(CalDavCalendarResource calendar, VCalendar cal) throws IOException, AuthFailureException, ProcessingException {
		final DavPost davPost = new DavPost(calendar.getAddMemberUri());
		davPost.setContentType("text/calendar; charset=utf-8");

		final DavBodyEntity entity = new DavBodyEntity(cal);
		davPost.setEntity(entity);
		UploadResult result = new UploadResult();

		if (execute(davPost)) {
			result.etag = davPost.getEtag();
			final String location = davPost.getLocation();

			if (location != null) {
				result.location = baseUri.resolve(location).toString();
			}

			if (TextUtils.equals("no etag returned by david webbox", result.etag) || TextUtils.equals("no etag returned", result.etag)
					|| TextUtils.isEmpty(result.etag)) {
				result.etag = ":::<<<<org.dmfs.dav.caldav dummy etag>>>>:::";
				dummyEtag = true;
			}

			if (result.etag != null && (result.etag.startsWith("w/") || result.etag.startsWith("W/"))) {
				result.etag = CertificateUtils.unquote(result.etag.substring(2));
			}

			return result;
		}
		Logger.notice("org.dmfs.dav.CalDav", "could not upload data:\n");
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeTo(out);
		Logger.notice("org.dmfs.dav.CalDav", out.toString());
		return null;

	}


	/**
	 * Runs a calendar-query REPORT on baseUri that asks only for getetag and getcontenttype, and
	 * records every member it returns as added, without checking content type. A 404 becomes
	 * DavNotFoundException and any other failure a StatusException with the code, which sync
	 * inspects to choose a fallback.
	 */
	private void queryItems(FilterElement filter) throws DavNotFoundException, StatusException, IOException, AuthFailureException, ProcessingException {
		addedUrls.clear();
		removedUrls.clear();
		changedUrls.clear();

		final CalDavQuery query = new CalDavQuery(baseUri);
		query.addProperty(DavProperty.createDefault("getetag"));
		query.addProperty(DavProperty.createDefault("getcontenttype"));

		// Captured once so the callback can drop the response for the collection itself, matched
		// by path alone.
		final String basePath = baseUri.getPath();

		query.setFilter(filter);
		query.setFilter(new MultistatusCallback() {

			@Override
			public boolean onResponse(DavResponse multiStatusResponse) {
				final DavProperty prop = multiStatusResponse.getPropertyByName("getetag");
				// Members without an etag, or whose etag property status is neither 200 nor 0, are
				// neither recorded nor cleared.
				if (prop != null && (prop.getStatus() == 200 || prop.getStatus() == 0)) {
					// got an etag

					if (!basePath.equals(multiStatusResponse.getHref().getPath())) {
						// ignore results for the collection itself

						if (multiStatusResponse.getStatus() == 200 || multiStatusResponse.getStatus() == 201
								|| multiStatusResponse.getStatus() == 0) {
							final String url_full = multiStatusResponse.getHref().toString();

							if (itemFilter == null || !itemFilter.isExcluded(url_full)) {

								final String etag_only = CertificateUtils.unquote(((TextProperty) prop).getText());
								etags.put(url_full, etag_only);

								Logger.trace("org.dmfs.dav.CalDav",
										"item: " + url_full.substring(url_full.lastIndexOf('/') + 1) + " " + multiStatusResponse.getStatus()
												+ " " + etag_only);

								addedUrls.add(url_full);

							}
						}

						// Every non-collection response with a usable etag is cleared here,
						// whether or not the item filter let it be recorded.
						multiStatusResponse.clear();
					}
				}
				return true;
			}
		});

		if (!execute(query)) {
			if (query.getStatusCode2() == HttpStatus.SC_NOT_FOUND) {
				throw new DavNotFoundException("calendar query on '" + baseUri + "' failed with " + HttpStatus.SC_NOT_FOUND + " Not Found "
						+ query.getResponseText());
			}
			else {
				throw new StatusException(query.getStatusCode2(), "calendar-query", query.getResponseText());
			}
		}

	}


	/**
	 * Runs a depth-1 sync-collection REPORT from the given token and sorts each member response
	 * into removed (404), changed or added. An empty token asks for the full state, so every
	 * present member lands in addedUrls. With a token, 200 means changed and 201 or 0 means added.
	 * On success the returned token goes into syncToken.
	 */
	private void syncCollection(final String sync_token, final String component) throws DavNotFoundException, StatusException, IOException, AuthFailureException, ProcessingException {
		addedUrls.clear();
		removedUrls.clear();
		changedUrls.clear();
		moreToCome = false;

		final DavSyncCollection report = new DavSyncCollection(baseUri);
		report.setDepth(1);
		// A limit of 0 is passed through unchanged. sync lowers a non-zero limit to 0 after a 507
		// or 403.
		report.setLimit(limit);
		report.setSyncToken(sync_token);
		report.addProperty(DavProperty.createDefault("getetag"));
		report.addProperty(DavProperty.createDefault("getcontenttype"));

		report.setFilter(new MultistatusCallback() {

			@Override
			public boolean onResponse(DavResponse multiStatusResponse) {

				// Unlike queryItems, this compares the whole URI rather than just the path to skip
				// the collection itself.
				if (baseUri.equals(multiStatusResponse.getHref())) {
					Logger.info("org.dmfs.dav.CalDav", "ignoring collection uri");
					return true;
				}

				final String url_full = multiStatusResponse.getHref().toString();
				final DavProperty prop = multiStatusResponse.getPropertyByName("getetag");

				// A 507 member response marks the result as truncated. It is not recorded, and
				// isMoreToCome reports it afterwards.
				if (multiStatusResponse.getStatus() == HttpStatus.SC_INSUFFICIENT_STORAGE) {
					moreToCome = true;
					Logger.trace("org.dmfs.dav.CalDav", "more to come");
					return true;
				}
				else if (multiStatusResponse.getStatus() == HttpStatus.SC_NOT_FOUND
						|| (prop != null && (prop.getStatus() == 200 || prop.getStatus() == 0))) {

					// Entering this block means the status is 404 or the etag property is usable,
					// so prop is non-null in the 200 and 201/0 branches.
					if (multiStatusResponse.getStatus() == HttpStatus.SC_NOT_FOUND) {
						Logger.trace("org.dmfs.dav.CalDav",
								"removed item: " + url_full.substring(url_full.lastIndexOf('/') + 1) + " " + multiStatusResponse.getStatus());
						// item has been removed
						removedUrls.add(url_full);

						// Only excluded hrefs are reported to the filter as removed, but every 404
						// href still goes into removedUrls.
						if (itemFilter != null && itemFilter.isExcluded(url_full)) {
							itemFilter.markRemoved(url_full);
						}
					}
					else if (multiStatusResponse.getStatus() == 200) {

						if (itemFilter == null || !itemFilter.isExcluded(url_full)) {
							final DavProperty prop2 = multiStatusResponse.getPropertyByName("getcontenttype");

							// The content type is checked only when it comes back as a text
							// property with status 200. A non-calendar type, or a component
							// parameter naming a different component (compared ignoring case),
							// drops the member. An unparsable value is logged and the member kept.
							if (prop2 != null && prop2 instanceof TextProperty && prop2.getStatus() == 200) {
								final String ctype = ((TextProperty) prop2).getText();
								try {
									final ContentType contentType = new ContentType(ctype);
									if (!"text/calendar".equalsIgnoreCase(contentType.type)) {
										// this is not item data (probably a subcollection)
										Logger.notice("org.dmfs.dav.CalDav", "ignoring resource " + url_full.substring(url_full.lastIndexOf('/') + 1)
												+ " with invalid content type " + contentType.type);
										return true;
									}
									else {
										final ContentType.Parameter component_ct = contentType.getParameter("component");

										if (component_ct != null && component != null && !component.equalsIgnoreCase(component_ct.value)) {
											Logger.notice("org.dmfs.dav.CalDav",
													"ignoring resource " + url_full.substring(url_full.lastIndexOf('/') + 1)
															+ " with wrong component type " + component_ct.value);
											return true;
										}
									}

								}
								catch (IllegalArgumentException e) {
									Logger.notice("org.dmfs.dav.CalDav", "could not parse content-type: " + ctype);
								}
							}

							final String etag_only = ((TextProperty) prop).getText();

							final String etag_only_2 = CertificateUtils.unquote(etag_only);

							etags.put(url_full, etag_only_2);

							// With a token, this is an update to a member the caller already
							// knows; without one, every member is new to the caller.
							if (TextUtils.isEmpty(sync_token)) {
								addedUrls.add(url_full);
							}
							else {
								Logger.trace("org.dmfs.dav.CalDav",
										"changed item: " + url_full.substring(url_full.lastIndexOf('/') + 1) + " " + multiStatusResponse.getStatus()
												+ " " + etag_only_2);
								changedUrls.add(url_full);
							}
						}
					}
					else if (multiStatusResponse.getStatus() == 201 || multiStatusResponse.getStatus() == 0) {

						// Applies the same filter and content-type checks as the 200 branch, but
						// the member always goes to addedUrls; with a token it is only logged as
						// new.
						if (itemFilter == null || !itemFilter.isExcluded(url_full)) {
							final String etag_only = CertificateUtils.unquote(((TextProperty) prop).getText());

							final DavProperty prop2 = multiStatusResponse.getPropertyByName("getcontenttype");

							if (prop2 != null && prop2 instanceof TextProperty && prop2.getStatus() == 200) {
								final String ctype = ((TextProperty) prop2).getText();
								try {

									final ContentType contentType = new ContentType(ctype);

									if (!"text/calendar".equalsIgnoreCase(contentType.type)) {
										// this is not item data (probably a subcollection)
										Logger.notice("org.dmfs.dav.CalDav", "ignoring resource " + url_full.substring(url_full.lastIndexOf('/') + 1)
												+ " with invalid content type " + contentType.type);
										return true;
									}
									else {
										final ContentType.Parameter component_ct = contentType.getParameter("component");

										if (component_ct != null && component != null && !component.equalsIgnoreCase(component_ct.value)) {
											Logger.notice("org.dmfs.dav.CalDav",
													"ignoring resource " + url_full.substring(url_full.lastIndexOf('/') + 1)
															+ " with wrong component type " + component_ct.value);
											return true;
										}
									}
								}
								catch (IllegalArgumentException e) {
									Logger.notice("org.dmfs.dav.CalDav", "could not parse content-type: " + ctype);
								}
							}

							etags.put(url_full, etag_only);

							if (!TextUtils.isEmpty(sync_token)) {
								Logger.trace("org.dmfs.dav.CalDav",
										"new item: " + url_full.substring(url_full.lastIndexOf('/') + 1) + " " + multiStatusResponse.getStatus()
												+ " " + etag_only);
							}

							addedUrls.add(url_full);
						}

					}
					// Reached only when the 404, 200 or 201/0 branch ran to its end. Members
					// dropped by the content-type checks return before this line.
					multiStatusResponse.clear();
				}
				return true;
			}
		});

		// syncToken changes only on success, so a failed report leaves the previous token in
		// place.
		if (execute(report)) {
			Logger.trace("org.dmfs.dav.CalDav", "sync-token: " + report.getSyncToken());
			syncToken = report.getSyncToken();
		}
		else {
			// this sync didn't work
			if (report.getStatusCode2() == HttpStatus.SC_NOT_FOUND) {
				// 404 is split out as DavNotFoundException. Every other failure becomes a
				// StatusException that sync matches against its fallback codes.
				throw new DavNotFoundException("sync-collection on '" + baseUri + "' failed with " + HttpStatus.SC_NOT_FOUND
						+ " Not Found " + report.getResponseText());
			}
			else {
				throw new StatusException(report.getStatusCode2(), "sync-collection", report.getResponseText());
			}
		}

	}


	/**
	 * Wraps each PROPFIND response in a DavResponseEntry and adds it to the raw set that
	 * findCalendars returns. Like every callback here, it returns true.
	 */
	private static boolean collectResponse(Set found, DavResponse resp) {
		found.add(new DavResponseEntry(resp));
		return true;
	}


	private static ResourceEntry newResourceFor(ResourceContext ctx, URI uri) {
		return new ResourceEntry(uri, ctx);
	}


	/**
	 * Maps every URI the context lists to a ResourceEntry bound to that same context.
	 */
	private static Transform resourceSource(ResourceContext ctx) {
		return new Transform<>(uri -> newResourceFor(ctx, uri), ctx.getUris());
	}


	private static Iterable resolveCollections(IterableSupplier supplier) {
		return (Iterable) new LazyValue<>(supplier, ExecutorHolder.getDefault()).value();

	}


	/**
	 * Uses a fixed depth of 1: the path itself, plus one level of children taken from each entry
	 * found there.
	 */
	private Iterable findCalendarsAt(String uri) throws IOException, AuthFailureException, ProcessingException {
		return findCalendars(uri, 1);
	}


	/**
	 * Wraps findCalendarsAt in a supplier, so creating the supplier sends no request yet.
	 */
	private IterableSupplier collectionsAt(String uri) {
		return () -> findCalendarsAt(uri);
	}


	/**
	 * A depth-1 PROPFIND listing that sync uses on request or after a 500 on the full
	 * calendar-query. A member goes to addedUrls when it has a usable etag, status 200, 201 or 0,
	 * a calendar content type (if one is reported) and a matching component.
	 */
	private void propfindItems(final String component) throws DavNotFoundException, StatusException, IOException, AuthFailureException, ProcessingException {

		Logger.w("org.dmfs.dav.CalDav", "using propfind request!");
		addedUrls.clear();
		removedUrls.clear();
		changedUrls.clear();

		final DavPropFind report = new DavPropFind(baseUri);
		report.setDepth(1);
		report.addProperty(DavProperty.createDefault("getetag"));
		report.addProperty(DavProperty.createDefault("getcontenttype"));

		final String basePath = baseUri.getPath();

		report.setFilter(new MultistatusCallback() {

			@Override
			public boolean onResponse(DavResponse multiStatusResponse) {

				final DavProperty prop = multiStatusResponse.getPropertyByName("getetag");
				// Uses the same etag and collection-path tests as queryItems, plus the
				// content-type and component checks from syncCollection.
				if (prop != null && (prop.getStatus() == 200 || prop.getStatus() == 0)) {
					// got an etag

					if (!basePath.equals(multiStatusResponse.getHref().getPath())) {
						// ignore results for the collection itself

						if (multiStatusResponse.getStatus() == 200 || multiStatusResponse.getStatus() == 201
								|| multiStatusResponse.getStatus() == 0) {
							final String url_full = multiStatusResponse.getHref().toString();

							if (itemFilter == null || !itemFilter.isExcluded(url_full)) {
								final String etag_only = CertificateUtils.unquote(((TextProperty) prop).getText());

								final String last_segment = url_full.substring(url_full.lastIndexOf('/') + 1);

								final DavProperty prop2 = multiStatusResponse.getPropertyByName("getcontenttype");

								if (prop2 != null && prop2 instanceof TextProperty && prop2.getStatus() == 200) {
									final String ctype = ((TextProperty) prop2).getText();
									try {

										final ContentType contentType = new ContentType(ctype);
										if (!"text/calendar".equalsIgnoreCase(contentType.type)) {
											// this is not item data (probably a subcollection)
											Logger.notice("org.dmfs.dav.CalDav", "ignoring resource " + last_segment + " with invalid content type "
													+ contentType.type);
											return true;
										}
										else {
											ContentType.Parameter component_ct = contentType.getParameter("component");

											if (component_ct != null && component != null && !component.equalsIgnoreCase(component_ct.value)) {
												Logger.notice("org.dmfs.dav.CalDav", "ignoring resource " + last_segment + " with wrong component type "
														+ component_ct.value);
												return true;
											}
										}

									}
									catch (IllegalArgumentException e) {
										Logger.notice("org.dmfs.dav.CalDav", "could not parse content-type: " + ctype);
									}
								}

								Logger.trace("org.dmfs.dav.CalDav", "item: " + last_segment + " " + multiStatusResponse.getStatus() + " " + etag_only);

								etags.put(url_full, etag_only);
								addedUrls.add(url_full);

							}
						}

						// As in syncCollection, a member dropped by the content-type checks
						// returns before being cleared.
						multiStatusResponse.clear();
					}
				}
				return true;
			}
		});

		// Success simply returns. Failures are mapped as in the other listings, with 'propfind' as
		// the operation name.
		if (execute(report)) {
			return;
		}
		if (report.getStatusCode2() == HttpStatus.SC_NOT_FOUND) {
			throw new DavNotFoundException("propfind on '" + baseUri + "' failed with " + HttpStatus.SC_NOT_FOUND + " Not Found "
					+ report.getResponseText());
		}
		else {
			throw new StatusException(report.getStatusCode2(), "propfind", report.getResponseText());
		}
	}


	/**
	 * Prefetches item data for the given hrefs with one calendar-multiget REPORT, parsing each
	 * result into a VCalendar cached by href. Null or empty input returns at once and leaves the
	 * cache unchanged; otherwise the cache is emptied first. Request and parse errors are printed,
	 * never thrown, so an href missing from the cache is later fetched by GET in downloadCalendar.
	 */
	public void multiget(List<String> urls) {
		if (urls == null || urls.size() == 0) {
			return;
		}

		CalDavMultiget multiget_report;
		Logger.trace("org.dmfs.dav.CalDav", "multiget called");

		calendarCache.clear();

		multiget_report = new CalDavMultiget(baseUri);
		multiget_report.addProperty(DavProperty.createDefault("getetag"));
		multiget_report.addProperty(DavProperty.create("calendar-data", "urn:ietf:params:xml:ns:caldav"));
		multiget_report.addHrefs(urls);

		multiget_report.setFilter(new MultistatusCallback() {

			@Override
			public boolean onResponse(DavResponse multiStatusResponse) {
				try {

					TextProperty data = (TextProperty) multiStatusResponse.getProperty("calendar-data", "urn:ietf:params:xml:ns:caldav");
					TextProperty etag = (TextProperty) multiStatusResponse.getPropertyByName("getetag");

					// A response is parsed only if both properties are present, the data is
					// non-blank, the etag status is 200 or 0, and the href does not end in '/'.
					// Anything else returns without being cleared.
					if (etag != null && data != null && !data.isBlank() && (etag.getStatus() == 200 || etag.getStatus() == 0)
							&& !multiStatusResponse.getHref().toString().endsWith("/")) {

						// The shared parser is created on the first parsed response and reset onto
						// each later one.
						final ByteArrayInputStream in = new ByteArrayInputStream(data.getText().getBytes());

						if (icalParser == null) {
							icalParser = new ContentReader(in, "UTF-8", 31);
						}
						else {
							icalParser.reset(in);
						}

						VCalendar tmpCalendar = null;

						try {
							tmpCalendar = ((VCalendar) CalendarFactory.parse(icalParser, 95));
						}
						catch (InstantiationException e) {
							e.printStackTrace();
						}
						catch (VCardParseException e) {
							e.printStackTrace();
						}

						if (tmpCalendar != null) {

							final String etag_etr = etag.getText();
							if (!TextUtils.isEmpty(etag_etr)) {
								// The unquoted etag is stored through setUid, the same way
								// downloadCalendar handles the etag of a GET.
								tmpCalendar.setUid(CertificateUtils.unquote(etag_etr));
							}

							calendarCache.put(multiStatusResponse.getHref().toString(), tmpCalendar);
						}
					}
					else {
						return true;
					}
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				// Reached after parsing or after an IO error. A parse error leaves tmpCalendar
				// null, so nothing is cached for that href.
				multiStatusResponse.clear();
				return true;
			}
		});

		try {
			if (!execute(multiget_report)) {
				Logger.trace("org.dmfs.dav.CalDav", "multiget failed with code " + multiget_report.getStatusCode2());
				// Only for the host in the condition, a 5xx failure triggers up to two more runs
				// of the same report. The second runs only if the first retry also ended with a
				// 5xx, and data from any run reaches the cache through the callback.
				if (multiget_report.getStatusCode2() >= HttpStatus.SC_INTERNAL_SERVER_ERROR && baseUri.getHost().contains("yahoo.com")) {
					Logger.trace("org.dmfs.dav.CalDav", "retrying");
					execute(multiget_report);
					if (multiget_report.getStatusCode2() >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
						Logger.trace("org.dmfs.dav.CalDav", "retrying");
						execute(multiget_report);
					}
				}
			}
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (ProcessingException e) {
			e.printStackTrace();
		}
		catch (AuthFailureException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Sends the collection's pending property changes (name, color, ... changed on the device) to the server (PROPPATCH).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void applyPendingOperations(final Map<CodecRegistry<?>, Object> operations) {
		// The map's keys serve as the codecs and the whole map as the parameters, so each codec is
		// paired with its mapped value.
		proppatch(new ClientRequest() {
			@Override
			public Iterable<CodecRegistry> getCodecs() {
				return (Iterable) operations.keySet();
			}


			@Override
			public Map<CodecRegistry, Object> getParameters() {
				return (Map) operations;
			}
		});
	}


	/**
	 * Lombok's SneakyThrows lets the checked exceptions raised below leave the method without a
	 * throws clause.
	 */
	@SneakyThrows
	public void proppatch(ClientRequest request) {
		// Builds the request from the codecs and their parameter values. A null codec iterable or
		// null parameter map is skipped.
		final ClientConfigBuilder builder = new ClientConfigBuilder(httpClient2);

		if (request.getCodecs() != null) {
			for (CodecRegistry registry : request.getCodecs()) {
				builder.addCodec(registry);
			}
		}
		if (request.getParameters() != null) {
			for (Map.Entry<CodecRegistry, Object> param : request.getParameters().entrySet()) {
				builder.setParameter(param.getKey(), param.getValue());
			}
		}

		final MultiRequestExecutor ex = new MultiRequestExecutor(httpClient);

		// numTry counts retries after the first attempt. HttpException failures at 3, 2 and 1
		// decrement it and loop, and the failure at 0 throws, which gives four attempts in all.
		// The other mapped errors end the loop at once.
		int numTry = 3; // max 3 retries
		while (true) {
			MultiStatusReader r = null;
			try {

				ex.setReadOnly(readOnly);

				r = ex.execute(baseUri, new ResponseBodyLimit<>(builder, 65536),
						ResponseParserFactory.getDefault());

				// A reply with no response element counts as a protocol error. The handlers below
				// do not catch it, so it leaves after the reader is closed.
				if (!r.hasMoreResponses()) {
					throw new ClientProtocolException("no reponses in server response");
				}

				return;
			}
			catch (ServerFaultException e) {
				throw new ClientProtocolException("error during PROPPATCH", e);
			}
			catch (ApiException e) {
				throw new ClientProtocolException("error during PROPPATCH", e);
			}
			catch (NotFoundException e) {
				throw new DavNotFoundException("calendar at " + baseUri + " not found");
			}
			catch (UnauthorizedException e) {
				throw new ProcessingException("authorization failed", e);
			}
			catch (HttpException e) {
				// unknown http exception
				if (numTry == 0) {
					// the last try after max_tries
					throw new StatusException(e.getStatusCode(), "unexpected error", e.getMessage());
				}
				numTry--;
			}
			finally {
				// The reader is closed on every exit, including before each retry.
				if (r != null) {
					r.close();
				}
			}
		}
	}


	/**
	 * Returns a prefetched calendar from multiget if there is one and removes it from the cache;
	 * otherwise it GETs the href resolved against baseUri and parses the body. Either way,
	 * dropWrongComponents runs before the calendar is returned. Any failure while reading or
	 * parsing is logged and gives null.
	 */
	public VCalendar downloadCalendar(String url) throws IOException, AuthFailureException, ProcessingException {
		if (calendarCache.containsKey(url)) {
			final VCalendar c = calendarCache.get(url);

			calendarCache.remove(url);

			dropWrongComponents(c, url);

			return c;
		}

		Logger.trace("org.dmfs.dav.CalDav", "receiving calendar from url: " + url);
		final DavGetRequest get = new DavGetRequest(baseUri.resolve(url));
		final boolean success = execute(get);
		get.getStatusCode2();
		if (success) {

			try {
				if (icalParser == null) {
					icalParser = new ContentReader(get.getContent(), "UTF-8", 29);
				}
				else {
					icalParser.reset(get.getContent());
				}

				final VCalendar c = (VCalendar) CalendarFactory.parse(icalParser, 93);

				if (c != null) {

					// The etag of the GET response is stored through setUid, as multiget does with
					// the multistatus etag.
					c.setUid(CertificateUtils.unquote(get.getEtag()));

					get.getEntity().consumeContent();

					dropWrongComponents(c, url);

					return c;
				}
			}
			catch (Exception e) {
				Logger.trace("org.dmfs.dav.CalDav", " " + e.getMessage());
				e.printStackTrace();
			}
		}

		// Consumes any remaining body after a failed request or when parsing gave nothing; on
		// success the body was already consumed above.
		if (get.getEntity() != null) {
			get.getEntity().consumeContent();
		}
		return null;
	}


	public boolean isIncremental() {
		return incremental;
	}


	public void setItemFilter(ItemFilter itemFilter) {
		this.itemFilter = itemFilter;
	}


	public void setCapabilities(DavOptions capabilities) {
		this.capabilities = capabilities;
	}


	public void setExtraProps(boolean extraProps) {
		this.extraProps = extraProps;
	}


	/**
	 * A conditional PUT against the known etag. It returns the new etag, the fixed marker, or null
	 * when both the quoted and unquoted attempts fail.
	 */
	public String updateEvent(CalendarResourceHolder resource, String path, String etag, VCalendar result) throws IOException, AuthFailureException, ProcessingException {
		return uploadEvent(resource, path, etag, result, false);
	}


	/**
	 * Its value comes from the last sync call; see fullSync for which paths keep it true.
	 */
	public boolean needsFullSync() {
		return fullSync;
	}


	/**
	 * Reads the first value of the named header from the stored OPTIONS response. Returns null
	 * when no OPTIONS result is stored or the header is absent.
	 */
	public String getHeaderValue(String name) {
		if (capabilities == null) {
			return null;
		}
		else {
			final List<Header> headers = capabilities.getResponseHeaders(name);
			if (headers == null || headers.size() == 0) {
				return null;
			}
			else {
				return headers.get(0).getValue();
			}
		}
	}


	/**
	 * Tells the item filter to ignore the href when the calendar has no components of the class
	 * sync chose. Nothing is recorded when there is no filter or componentClass is still null, and
	 * the calendar itself is never changed.
	 */
	public void dropWrongComponents(VCalendar c, String url) {

		final Set<CalendarComponent> components = c.getComponents(componentClass);

		if (components == null || components.size() == 0) {

			if (itemFilter != null && componentClass != null) {
				itemFilter.ignore(url);
				Logger.info("org.dmfs.dav.CalDav", "ignoring item with wrong component: " + url.substring(url.lastIndexOf('/') + 1));
			}
		}
	}


	/**
	 * Sends OPTIONS to baseUri and keeps the response in capabilities. When isDavRoot() is true
	 * and the raw path has two or more slashes, it repeats OPTIONS one level up: '/dav/cal/' is
	 * retried at '/dav/', while '/dav' is not retried. capabilities then holds the parent's
	 * answer.
	 */
	public boolean checkDavSupport() throws IOException, AuthFailureException, ProcessingException {
		boolean success = execute(capabilities = new DavOptions(baseUri));

		if (success) {
			if (capabilities.isDavRoot()) {
				Logger.info("org.dmfs.dav.CalDav", "no DAV headers found - checking for Zimbra 'shared resources bug'");

				// look for the Zimbra "shared resources bug"
				// maybe we asked a collection instead of the principal URI
				// automatically walk one step up and see what happens
				final String path = baseUri.getRawPath();
				if (path != null && path.indexOf("/") != path.lastIndexOf("/")) {
					final URI parent = baseUri.resolve("..");

					success = execute(capabilities = new DavOptions(parent));

					if (success) {
						// it worked
						Logger.info("org.dmfs.dav.CalDav", "Workaround for Zimbra 'shared resources bug' triggered!");
					}
				}
			}
		}

		// Support means a successful OPTIONS that advertises the calendar or calendar-access
		// feature together with PROPFIND. Alternatively, for the named host and path, it means
		// PROPFIND, REPORT and DAV class 1. Because of operator precedence, the final host check
		// sits outside the success test, so that host gives true even when OPTIONS failed.
		return success
				&& (((capabilities.hasDavFeature("calendar") || capabilities.hasDavFeature("calendar-access"))
						&& capabilities.supportsMethod("PROPFIND"))
				|| (capabilities.supportsMethod("PROPFIND") && capabilities.supportsMethod("REPORT")
						&& capabilities.hasDavFeature("1") && baseUri.getHost().equals("sync.memotoo.com") && baseUri.getPath().contains(
						"/calDAV/calendar/"))) || baseUri.getHost().equals("msync.daum.net"); // workaround for daum
	}


	/**
	 * Prefers a POST to the collection's add-member URI when the resource offers one, and falls
	 * back to a creating PUT at the given path if the POST is unavailable or fails. The PUT result
	 * always carries the caller's path as location, and its etag is null if that upload failed as
	 * well.
	 */
	public UploadResult createEvent(CalendarResourceHolder resource, String path, VCalendar data) throws IOException, AuthFailureException, ProcessingException {
		final AbstractCalendarResource calendarResource = resource.getResource();
		// check if the collection supports POST
		if (calendarResource instanceof CalDavCalendarResource && ((CalDavCalendarResource) calendarResource).getAddMemberUri() != null) {
			Logger.info(
					"org.dmfs.dav.CalDav",
					"using add-member on '" + ((CalDavCalendarResource) calendarResource).getAddMemberUri() + "' to create event");
			final UploadResult result = addMember((CalDavCalendarResource) calendarResource, data);

			if (result != null) {
				return result;
			}

			Logger.d("org.dmfs.dav.CalDav", "add-member POST failed, falling back to PUT");
		}

		Logger.info("org.dmfs.dav.CalDav", "using PUT to create event");
		final UploadResult result = new UploadResult();
		result.location = path;
		result.etag = uploadEvent(resource, path, null, data, true);
		return result;
	}


	/**
	 * Null or empty URLs are ignored. No etag is attached here, and the outcome of the DELETE is
	 * not reported.
	 */
	public void deleteResource(String url) throws IOException, AuthFailureException, ProcessingException {
		if (TextUtils.isEmpty(url)) {
			return;
		}

		final DavDeleteRequest delete = new DavDeleteRequest(baseUri.resolve(url));
		execute(delete);
	}


	/**
	 * Clears the three URL sets and marks the state as incremental and not a full sync. etags,
	 * syncToken and the cache are left untouched.
	 */
	public void reset2() {
		addedUrls.clear();
		removedUrls.clear();
		changedUrls.clear();
		incremental = true;
		fullSync = false;
	}


	/**
	 * Discover a calendar at base URI.
	 * 
	 * @return the calendar at base URI
	 */
	public AbstractCalendarResource discoverCalendar() throws IOException, ProcessingException {
		// The collection, address-data and ctag keys are always requested; the rest are requested
		// only for hosts other than the one in the condition below.
		ClientBuilder builder = new ClientBuilder(httpClient2, ConfigDefaults.zero);

		builder.add(CollectionProperties.Keys.collectionProperty);
		builder.add(AddressDataInfo.Keys.addressDataProperty);
		builder.add(CalendarProperties.Keys.ctagProperty);


		if (!"msync.daum.net".equals(baseUri.getHost())) {
			builder.add(ContactsPropertySet.Keys.contactsProperty);
			builder.add(CalendarProperties.Keys.calendarColorProperty);
			builder.add(SchedulingProperties.Keys.schedulingProperty);
			builder.add(WebCalFeed.refreshRateProperty);
			builder.add(ResourceTypeInfo.Keys.resourceTypeProperty);
			builder.add(WebCalFeed.sourceProperty);

			// The three contact flag keys are added only after setExtraProps(true).
			if (extraProps) {
				builder.add(ContactPropertyFlags.Keys.primaryFlag, ContactPropertyFlags.Keys.tertiaryFlag, ContactPropertyFlags.Keys.secondaryFlag);
			}

			builder.add(ManagedAttachmentProperties.Keys.serverUrlProperty);
			builder.add(ManagedAttachmentProperties.Keys.maxAttachmentSizeProperty);
			builder.add(ManagedAttachmentProperties.Keys.maxAttachmentsPerResourceProperty);
		}
		else {
			// workaround for daum.net
			Logger.info("org.dmfs.dav.CalDav", "daum.net workaround triggered");
		}

		// Uses the same retry scheme as proppatch: HttpException failures are retried until numTry
		// reaches 0, four attempts in all.
		int numTry = 3; // max 3 retries
		final MultiRequestExecutor ex = new MultiRequestExecutor(httpClient);
		while (true) {
			MultiStatusReader r = null;
			try {
				r = ex.execute(baseUri, new ResponseBodyLimit<>(builder, 65536),
						ResponseParserFactory.getDefault());
				if (!r.hasMoreResponses()) {
					throw new ClientProtocolException("no reponses in server response");
				}

				// Only the first response is used, paired with whatever capabilities holds, which
				// is null if neither checkDavSupport nor setCapabilities ran.
				MultiStatusResponse response = r.readResponse(null);
				r.readMultiStatus();

				return new CalDavCalendarResource(response, capabilities);
			}
			catch (ServerFaultException e) {
				throw new ClientProtocolException("error during PROPFIND", e);
			}
			catch (ApiException e) {
				throw new ClientProtocolException("error during PROPFIND", e);
			}
			catch (NotFoundException e) {
				throw new DavNotFoundException("calendar at " + baseUri + " not found");
			}
			catch (UnauthorizedException e) {
				throw new ProcessingException("authorization failed", e);
			}
			catch (HttpException e) {
				// unknown http exception
				if (numTry == 0) {
					// the last try after max_tries
					throw new StatusException(e.getStatusCode(), "unexpected error", e.getMessage());
				}
				numTry--;
			}
			finally {
				if (r != null) {
					r.close();
				}
			}
		}
	}


	/**
	 * Collects the resource contexts found at the given href and follows them up to the given depth.
	 */
	public Set<ResourceContext> findCalendars(String href, int depth) throws IOException, AuthFailureException, ProcessingException {
		// A trailing slash makes baseUri.resolve treat the href as a collection, for example
		// 'home' becomes 'home/'.
		if (!href.endsWith("/")) {
			href += "/";
		}

		final DavPropFind report = new DavPropFind(baseUri.resolve(href));
		Logger.trace("org.dmfs.dav.CalDav", "get calendars " + href);

		// Depth 0 asks only about the href itself; children are reached by the recursion below.
		report.setDepth(0);
		// include the "calendar-home-set" property
		report.addProperty(DavProperty.create(CalendarHomeSetProperty.getPropertyName(), "urn:ietf:params:xml:ns:caldav"));

		// ctag and subscribed are requested only while further levels will be followed, so the
		// deepest level asks for fewer properties.
		if (depth > 0) {
			report.addProperty(DavProperty.create(CtagProperty.getPropertyName(), "http://calendarserver.org/ns/"));
			report.addProperty(DavProperty.create(SubscribedProperty.getPropertyName(), "http://calendarserver.org/ns/"));
		}
		report.addProperty(DavProperty.create(CalendarDescriptionProperty.getPropertyName(), "urn:ietf:params:xml:ns:caldav"));

		final Set found = new HashSet();
		report.setFilter(resp -> collectResponse(found, resp));

		// Recursion runs only after a successful request and while depth is positive. The loop
		// walks a copy because recursive results are added to the same set; at depth 1, each
		// child's depth-0 entries are added and not followed further.
		if (execute(report) && depth > 0) {
			// check the children
			for (ResourceContext resource : new ArrayList<ResourceContext>((Set<ResourceContext>) found)) {
				// The URIs to follow are each entry's getBaseUri() and getFilter() values
				// concatenated, then passed through a UriFilter.
				final Iterable<URI> children = new FilteredIterable<URI>(new ConcatIterable<URI>(resource.getBaseUri(),
						resource.getFilter()), new UriFilter<URI>());
				for (URI s2 : children) {
					found.addAll(findCalendars(s2.toString(), depth - 1));
				}
			}
		}
		return found;
	}


	/**
	 * Chains transforms: each path becomes a supplier of findCalendars(path, 1), each supplier's
	 * contexts are resolved and concatenated, and every URI of every context becomes a
	 * ResourceEntry in one flat iterable.
	 */
	public Iterable<ResourceSource> resolveResources(Iterable<String> paths) {
		return new ConcatIterable<>(
				new Transform<>(ctx -> resourceSource(ctx), new ConcatIterable<ResourceContext>(new Transform<IterableSupplier, Iterable>(
						supplier -> resolveCollections(supplier), new Transform<String, IterableSupplier>(path -> collectionsAt(path),
								paths)))));
	}


	/**
	 * Builds candidate paths, discovers principals from them, and scans one level below each
	 * resolved resource. If no found calendar lies under the given path, it also checks that path
	 * with a depth-0 PROPFIND. Returns the collected calendars and subscriptions.
	 */
	public List<AbstractCalendarResource> listCalendars(String path) throws IOException, AuthFailureException, ProcessingException {
		final List<String> candidates = new ArrayList<String>(Arrays.asList(wellKnownPaths));

		if (!TextUtils.isEmpty(path)) {
			// Path-derived candidates come before the well-known ones. For '/x.php/caldav/cal' the
			// list starts '/x.php/caldav/cal/', '/x.php/', '/x.php/caldav/', because the later
			// insert at index 1 pushes the earlier one back. The prefix tests use the path as
			// given, without the added slash.
			candidates.add(0, path.endsWith("/") ? path : path + "/");

			if (!path.endsWith("caldav/") && path.contains("caldav/")) {
				candidates.add(1, path.substring(0, path.indexOf("caldav/") + "caldav/".length()));
			}

			if (!path.endsWith("caldav.php/") && path.contains("caldav.php/")) {
				candidates.add(1, path.substring(0, path.indexOf("caldav.php/") + "caldav.php/".length()));
			}
			else if (!path.endsWith(".php/") && path.contains(".php/")) {
				candidates.add(1, path.substring(0, path.indexOf(".php/") + ".php/".length()));
			}
		}

		// Reset on each call so de-duplication by resource-id covers exactly this listing, across
		// all scanned resources and the direct check.
		this.seenResourceIds = new HashSet<String>();

		final Set<String> principals = discoverPrincipals(candidates);

		// Falls back to the candidate paths themselves when no principal was discovered.
		final Iterable<ResourceSource> resources = resolveResources(principals.isEmpty() ? candidates : principals);

		if (resources != null) {

			final List<AbstractCalendarResource> calendars = new ArrayList<AbstractCalendarResource>();

			for (ResourceSource resourceSource : resources) {
				// list collections starting at the principals (if any)
				scanCollections(resourceSource, calendars, 1);
			}

			// try to look for calendars at the given path
			boolean try_direct = true;
			// The direct check is skipped once any calendar's encoded path starts with the given
			// path. An empty path matches every calendar, so the check runs only if nothing was
			// found; with no calendars at all it always runs.
			for (AbstractCalendarResource calendar : calendars) {
				try_direct &= !calendar.getUri().getEncodedPath().startsWith(path);
				if (!try_direct) {
					// found one
					break;
				}
			}

			if (try_direct) {
				Logger.trace("org.dmfs.dav.CalDav", "additionally looking for calendar in " + path);

				Iterator<DavResponse> responses = null;
				try {
					// Any exception from this extra lookup is swallowed, so it can only add to
					// what was already found.
					responses = propfindCollection(path, 0);
				}
				catch (Exception e) {
					// ignore
				}
				if (responses != null) {

					while (responses.hasNext()) {
						final DavResponse response = responses.next();

						// check if this is a calendar collection
						final ResourceTypeProperty resourceTypes = (ResourceTypeProperty) response.getPropertyByName("resourcetype");

						if (resourceTypes == null) {
							// skip the entry
							continue;
						}

						Logger.trace("org.dmfs.dav.CalDav", "resourcetypes " + TextUtils.join(" ", resourceTypes.getProperties()));

						if ((resourceTypes.hasProperty("DAV::collection") || resourceTypes
								.hasProperty(":collection"))
								&& resourceTypes.hasProperty("urn:ietf:params:xml:ns:caldav:calendar")) {
							// this is a calendar

							try {
								// Built without a resource source, unlike the calendars from
								// scanCollections. It is added only if neither its resource-id nor
								// an equal entry is already present.
								final CalDavCalendarResource calendar = new CalDavCalendarResource(response, null);
								final String resourceId = calendar.getResourceId();

								if (!TextUtils.isEmpty(resourceId)) {
									if (seenResourceIds.contains(resourceId)) {
										Logger.info("org.dmfs.dav.CalDav",
												"skipping duplicate resource " + calendar.getUri() + " with ressource-id " + resourceId);
										// skip it
										continue;
									}
									else {
										Logger.info("org.dmfs.dav.CalDav", "adding resource-id " + resourceId + " for " + calendar.getUri());
										seenResourceIds.add(resourceId);
									}
								}

								if (!calendars.contains(calendar)) {
									calendars.add(calendar);
								}
							}
							catch (IllegalArgumentException e) {
								// that didn't work
								Logger.e("org.dmfs.dav.CalDav", "could not load calendar resource at " + response.getHref().toString(), e);
							}

						}
					}
				}
			}


			return calendars;
		}

		return null;

	}


	/**
	 * Looks up the etag stored for the exact href string a listing recorded. Returns null for
	 * unknown hrefs.
	 */
	public String getEtag(String url) {
		return etags.get(url);
	}


	public Iterator<String> getChangedUrls() {
		return changedUrls.iterator();
	}


	/**
	 * The URL getters return iterators over the live sets, which the next listing or reset2
	 * clears.
	 */
	public Iterator<String> getAddedUrls() {
		return addedUrls.iterator();
	}


	public DavOptions getCapabilities() {
		return capabilities;
	}


	public Set<String> getPendingUrls() {
		return pendingUrls;
	}


	public Iterator<String> getRemovedUrls() {
		return removedUrls.iterator();
	}


	/**
	 * Retrieves the collection members and their properties at given href with given depth.
	 * 
	 * @return the responses or <code>null</code> if the request failed
	 */
	public Iterator<DavResponse> propfindCollection(String href, int depth) throws IOException, AuthFailureException, ProcessingException {
		// Adds a trailing slash, then requests the properties that scanCollections and
		// listCalendars use to classify collections and build resources.
		if (!href.endsWith("/")) {
			href += "/";
		}

		final DavPropFind report = new DavPropFind(baseUri.resolve(href));
		report.setDepth(depth);

		report.addProperty(DavProperty.create(ResourceTypeProperty.getPropertyName(), "DAV:"));
		report.addProperty(DavProperty.createDefault("displayname"));
		report.addProperty(DavProperty.create("calendar-color", "http://apple.com/ns/ical/"));
		report.addProperty(DavProperty.create("refreshrate", "http://apple.com/ns/ical/"));
		report.addProperty(DavProperty.createDefault(CurrentUserPrivilegeSetProperty.getPropertyName()));
		report.addProperty(DavProperty.createDefault("getetag"));
		report.addProperty(DavProperty.createDefault("resource-id"));
		report.addProperty(DavProperty.createDefault("push-topic"));

		report.addProperty(new HrefListProperty2("source", "http://calendarserver.org/ns/"));

		report.addProperty(DavProperty.create(SupportedCalendarComponentSetProperty.getPropertyName(), "urn:ietf:params:xml:ns:caldav"));

		report.addProperty(new MountPointTargetProperty());

		if (execute(report)) {
			return report.getResponses();
		}

		return null;
	}


	/**
	 * Once the first marker etag has been used, this stays true for the life of the instance.
	 */
	public boolean hasDummyEtags() {
		return dummyEtag;
	}


	public void sync(String sync_token, boolean todo, boolean usePropfind) throws DavNotFoundException, XmlException, IOException, AuthFailureException, ProcessingException {
		// The component class drives dropWrongComponents later, and the matching name is passed to
		// the listings.
		componentClass = todo ? VTodo.class : VEvent.class;
		// The retry budget for the 5xx branches. The token and limit fallbacks also decrement it,
		// but each of those can fire only once because it clears its own trigger.
		int max_tries = 5;
		while (true) {
			try {
				// A non-null token, empty included, selects sync-collection. null selects
				// calendar-query unless PROPFIND was requested or forced by an earlier 500.
				if (sync_token != null) {
					Logger.trace("org.dmfs.dav.CalDav", "using sync-collection");
					syncCollection(sync_token, todo ? "VTODO" : "VEVENT");
					// An empty token means a first sync, so the result is not incremental.
					incremental = !TextUtils.isEmpty(sync_token);
					fullSync = false;
				}
				else if (!usePropfind) {
					// retrieve all etags
					incremental = false;
					fullSync = true;
					Logger.trace("org.dmfs.dav.CalDav", "using calendar-query");

					FilterElement filter = new FilterElement();

					XmlElement compFilter;
					if (todo) {
						compFilter = new CompFilter("VCALENDAR").addChild(new CompFilter("VTODO"));
					}
					else {
						final CompFilter timeFilter = new CompFilter("VEVENT");

						// A time-range child is added only when both bounds exist. Without it, the
						// query covers all events and fullSync becomes false.
						if (timeStart != null && timeEnd != null) {
							timeFilter.addChild(new TimeRange(timeStart, timeEnd));
						}
						else {
							fullSync = false;
						}
						compFilter = new CompFilter("VCALENDAR").addChild(timeFilter);

					}
					filter.addChild(compFilter);
					queryItems(filter);
				}
				else {
					// use propfind instead
					incremental = false;
					fullSync = false;
					propfindItems(todo ? "VTODO" : "VEVENT");
				}
				return;
			}
			catch (StatusException ex) {
				// These codes with a non-empty token restart the listing from an empty token,
				// which is a full sync-collection. This cannot repeat, because the token is then
				// empty.
				if (!TextUtils.isEmpty(sync_token)
						&& (ex.statusCode == HttpStatus.SC_FORBIDDEN || ex.statusCode == HttpStatus.SC_GONE
								|| ex.statusCode == HttpStatus.SC_PRECONDITION_FAILED || ex.statusCode == HttpStatus.SC_CONFLICT || ex.statusCode == HttpStatus.SC_BAD_REQUEST)) {
					// fall back to full sync and try again
					Logger.trace("org.dmfs.dav.CalDav", "sync-collection error, retrying with full sync");
					sync_token = "";
					max_tries--;
				}
				else if (limit > 0 && (ex.statusCode == HttpStatus.SC_INSUFFICIENT_STORAGE || ex.statusCode == HttpStatus.SC_FORBIDDEN)) {
					// insufficient storage error
					// retry without limit now
					Logger.trace("org.dmfs.dav.CalDav", "insufficient storage error, retrying without limit");
					// Retried once without a limit. A limit of 0 also disables this branch
					// afterwards.
					limit = 0;
					max_tries--;
				}
				else if (--max_tries > 0 && ex.statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR && fullSync) {
					// The last two conditions each decrement max_tries when evaluated, so an error
					// that falls through both costs two. A repeating 503 with fullSync false is
					// tried three times: 5 to 3, 3 to 1, then 1 to -1 throws. A 500 during a full
					// calendar-query switches to PROPFIND instead.
					Logger.w("org.dmfs.dav.CalDav", "Server error when doing a calendar query. Is this an ownCloud Server? Retrying WebDAV method");
					usePropfind = true;
				}
				else if (--max_tries > 0 && ex.statusCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					Logger.w("org.dmfs.dav.CalDav", "Server error - retrying up to " + max_tries + " times");
					// ignore
				}
				else {
					throw ex;
				}
			}
		}
	}


	/**
	 * Removes every character outside letters, digits, '_', '.' and '-' from the whole string,
	 * then resolves the remainder against baseUri. 'x/y z.ics' becomes 'xyz.ics' resolved against
	 * the base.
	 */
	public String cleanUrl(String url) {
		// clean up url
		// strip dangerous characters
		final String pathonly = invalidPathChars.matcher(url).replaceAll("");

		return baseUri.resolve(pathonly).toString();
	}


	/**
	 * The sync-token the last sync-collection report returned, or {@code null}.
	 */
	public String getSyncToken() {
		return syncToken;
	}


	/**
	 * Reset by each syncCollection and true when that report returned a 507 member.
	 */
	public boolean isMoreToCome() {
		return moreToCome;
	}


	/**
	 * Returns the calendar-home-set URLs of the principals found by the last discovery.
	 */
	public List<String> getCalendarHomeSets() throws IOException, AuthFailureException, ProcessingException {
		// Reads calendar-home-set from each URL getPrincipalUrls returns, in that order, keeping
		// duplicates.
		return principalHrefs("calendar-home-set");
	}


	/**
	 * Returns the calendar-user-address-set (e.g. mailto: URIs) of the principals found by the last discovery.
	 */
	public Set<String> getCalendarUserAddresses() throws IOException, AuthFailureException, ProcessingException {
		// The HashSet drops addresses that several principals report.
		return new HashSet<String>(principalHrefs("calendar-user-address-set"));
	}


	/**
	 * Sends one depth-0 PROPFIND per principal, each with a single CalDAV-namespace href-list
	 * property. A principal whose request fails or whose property has no hrefs adds nothing.
	 */
	private List<String> principalHrefs(String name) throws IOException, AuthFailureException, ProcessingException {
		final List<String> result = new ArrayList<String>();
		for (String principal : getPrincipalUrls()) {
			final DavPropFind propFind = new DavPropFind(baseUri.resolve(principal));
			propFind.setDepth(0);
			final HrefListProperty2 property = new HrefListProperty2(name, "urn:ietf:params:xml:ns:caldav");
			propFind.addProperty(property);
			if (execute(propFind) && property.getHrefs() != null) {
				result.addAll(property.getHrefs());
			}
		}
		return result;
	}


	/**
	 * Returns the text of a property of the base URL, given as "namespace name" (or just "name" in DAV:), or <code>null</code> if the
	 * server doesn't have it.
	 */
	public String findProperty(String property) throws IOException {
		// Splits at the last space: 'urn:x foo' gives namespace 'urn:x' and name 'foo'. With no
		// space, split is -1, so the whole string is the name and the namespace is 'DAV:'.
		final int split = property.lastIndexOf(' ');
		final TextProperty text = new TextProperty(property.substring(split + 1), split < 0 ? "DAV:" : property.substring(0, split));
		final DavPropFind propFind = new DavPropFind(baseUri);
		propFind.setDepth(0);
		propFind.addProperty(text);
		try {
			// Returns the text only after success with a property status under 300 and non-blank
			// content. Authorization and processing errors are rethrown wrapped in IOException.
			return execute(propFind) && text.getStatus() < 300 && !text.isBlank() ? text.getText() : null;
		}
		catch (AuthFailureException | ProcessingException e) {
			throw new IOException(e);
		}
	}


	/**
	 * {@link #findProperty(String)} asks the server each time, so there are no cached properties to reload.
	 */
	public boolean reloadProperties() {
		return false;
	}
}
