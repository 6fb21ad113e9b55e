/*
 * Downloads an iCalendar feed, caches it on disk, and presents its events or tasks through the
 * CalDavClient interface as if each were a separate server resource. checkDavSupport sends a HEAD
 * request and updates the cache metadata in cacheResource. discoverCalendar reads the start of the
 * feed to find its name, color and refresh rate. sync scans the whole feed, from the cache or the
 * network, with openCalendarStream and indexObjects, and records an id and a stamp for each
 * component. downloadCalendar then reads back the byte ranges of one component, plus its time
 * zones, from the cached file. downloadCalendar and getEtag depend on parsedCalendar and idToUrl,
 * so sync must run before them.
 */
package org.dmfs.webcal;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.dav.DavGetRequest;
import app.dav.DavHeadRequest;

import app.dav2.CalDavClient;
import caldav.ContentTypeValue;

import errors.AuthFailureException;
import errors.DavNotFoundException;
import errors.ProcessingException;
import errors.StatusException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.Logger;
import core.CalendarFactory;
import core.ContentReader;
import ical.DecodingStream;

import scanner.CalendarScanner;
import scanner.ParseResult;

import markers.ContentMarker;
import markers.MarkedValue;

import stamps.StampMarker;
import stamps.StampPredicate;

import prefixed.PrefixedKeyFactory;

import app.util.regex.RegexPrefixParser;

import components.ParsedComponent;

import blocks.BlockFilter;

import ranges.RangeReader;

import util.CertificateUtils;

import xml.CodecRegistry;
import xml.QName;

import duration.DurationCalculator;

import entities.EntityProvider;

import transport.TransportException;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.mimedir.icalendar.VCalendar;

public class WebCalFeed extends CalDavClient {

	private final Context appContext;
	private WebCalResource cacheResource;

	public WebCalFeed(Context context, String url) {
		this(context, url, false);
	}

	/**
	 * Setting the last download to -1 makes checkDavSupport treat the feed as never downloaded: it
	 * skips the 59-second shortcut, and if the HEAD request fails it falls back to a GET.
	 */
	public WebCalFeed(Context context, String url, boolean forceDownload) {
		super(url);
		this.baseUri = URI.create(url);
		setUserAgent("CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip", null);
		appContext = context;
		cacheResource = WebCalResource.fromUri(context, Uri.parse(url));
		if (forceDownload)
			cacheResource.setLastDownload(-1);
	}

	/**
	 * indexedIds holds one id per indexed component, formed as the base URI, then "#", then the
	 * UID; getChangedUrls returns them.
	 */
	private Set<String> uids = new HashSet<String>();
	private Set<String> deletedUids = new HashSet<String>();
	private Set<String> indexedIds = new HashSet<String>();

	/**
	 * Maps each indexed id to the text of its stamp value; getEtag returns it, and
	 * downloadCalendar uses it as the calendar uid.
	 */
	private Map<String, String> idToUrl = new HashMap<String, String>();

	private ContentReader calendarParser = null;

	/**
	 * sync clears both flags and reset2 sets incremental to true; needsFullSync reports
	 * lastSyncOk.
	 */
	private boolean incremental = false;
	private boolean lastSyncOk = true;
	private boolean changed = false;
	private ParseResult parsedCalendar = null;

	public static final CodecRegistry<String> sourceProperty = CodecRegistry.of(QName.of("http://calendarserver.org/ns/", "source"), EntityProvider.DEFAULT);
	public static final CodecRegistry<String> refreshRateProperty = CodecRegistry.of(QName.of("http://apple.com/ns/ical/", "refreshrate"), EntityProvider.DEFAULT);

	private static ContentMarker<?> stampFilter;

	static {
		try {
			stampFilter = new StampMarker(new StampPredicate() {
				@Override
				public boolean matches(String s) {
					if (TextUtils.isEmpty(s))
						return true;
					return s.startsWith("DTSTAMP") || s.startsWith("LAST-MODIFIED") || s.startsWith("CREATED") || s.startsWith("SEQUENCE") || s.startsWith("dtstamp") || s.startsWith("last-modified") || s.startsWith("created")
						|| s.startsWith("sequence");
				}
			});
		}
		catch (NoSuchAlgorithmException e) {
			stampFilter = null;
			e.printStackTrace();
		}
	}

	private static final ContentMarker<?> uidMarker = new PrefixedKeyFactory("UID:");
	private static final ContentMarker<?> tzidMarker = new PrefixedKeyFactory("TZID:");
	/**
	 * Captures the TZID parameter as either a quoted string or a run of characters up to ':', ','
	 * or ';'. For example, ";TZID=\"Zone A\":" yields the quoted form, which downloadCalendar
	 * unquotes before comparing.
	 */
	private static final ContentMarker<?> tzidParam = new RegexPrefixParser(";TZID=", "^(\"[^\"]+\"|[^:,;]+)");

	/**
	 * These case-insensitive patterns are applied only to the first 1024 characters that
	 * discoverCalendar reads.
	 */
	private static final Pattern calNamePattern = Pattern.compile("X-WR-CALNAME:\\s*([^\n\r]*)", Pattern.CASE_INSENSITIVE);
	private static final Pattern colorPattern = Pattern.compile("X-APPLE-CALENDAR-COLOR:\\s*([#0-9a-fA-F]*)", Pattern.CASE_INSENSITIVE);
	private static final Pattern ttlPattern = Pattern.compile("X-PUBLISHED-TTL:\\s*(P[0-9DTHMS]+)", Pattern.CASE_INSENSITIVE);

	/**
	 * The block delimiters end in "\n" because TeeInputStream turns each CR into LF. A CRLF line
	 * therefore ends in "\n\n", which still contains "END:VEVENT\n". The second filter collects
	 * VTIMEZONE blocks so that downloadCalendar can look them up by TZID.
	 */
	private void indexObjects(InputStream is, String type) throws IOException {
		long start = System.currentTimeMillis();
		CalendarScanner scanner = new CalendarScanner(is);
		BlockFilter bf = new BlockFilter("BEGIN:" + type + "\n", "END:" + type + "\n", 10);
		bf.addMarker(stampFilter);
		bf.addMarker(uidMarker);
		bf.addMarker(tzidParam);
		scanner.addBlock(bf);
		bf = new BlockFilter("BEGIN:VTIMEZONE\n", "END:VTIMEZONE\n", 10);
		bf.addMarker(tzidMarker);
		scanner.addBlock(bf);

		ParseResult parsedCalendar_ = scanner.parse();
		int indexed = 0;
		// Stores the scan result in the field, where downloadCalendar later finds UID and TZID
		// values and their component ranges.
		for (ParsedComponent component : (parsedCalendar = parsedCalendar_).components) {
			MarkedValue uid = null;
			MarkedValue stamp = null;
			// If a component has several UID or stamp values, the last one wins.
			for (MarkedValue value : component.getValues()) {
				if (value.getMarker() == uidMarker) {
					uid = value;
				}
				else if (value.getMarker() == stampFilter) {
					stamp = value;
				}
			}
			if (uid != null) {
				// A UID abc yields the base URI followed by "#abc"; downloadCalendar rebuilds the
				// same string to find the component again.
				String id = baseUri.toString() + "#" + uid.toString();
				indexedIds.add(id);
				idToUrl.put(id, stamp.toString());
				indexed++;
			}
			else {
				Logger.warning("WebCal", "no UID found in " + type + " Object from " + component.getStart() + " to " + component.getEnd() + " - ignoring");
			}
		}
		long end = System.currentTimeMillis();
		Logger.info("WebCal", "indexed " + indexed + " " + type + " objects in " + (end - start) + " ms");
	}

	/**
	 * Returns the feed through a TeeInputStream in all three cases, so the CR-to-LF conversion is
	 * the same whether the data comes from the cache or the network. While the cache does not need
	 * a refresh, the cached file is read through a sink that discards its copy.
	 */
	private InputStream openCalendarStream() throws IOException, AuthFailureException, ProcessingException {
		DavGetRequest getRequest;

		// first try to use local copy
		boolean cacheChecked = false;
		if (!cacheResource.needsRefresh()) {
			cacheChecked = true;
			try {
				return new TeeInputStream(new FileInputStream(cacheResource.getDataFile()), new OutputStream() {
					@Override
					public void write(int oneByte) {
					}
				});
			}
			catch (Exception e) {
				// fall back to downloading the feed
			}
		}
		getRequest = new DavGetRequest(baseUri);
		// A conditional GET is sent only when the refresh check failed and both a stored etag and
		// the data file exist; without the file, a 304 reply would leave nothing to read.
		if (cacheResource.getFileEtag() != null && !cacheChecked && cacheResource.getDataFile().exists()) {
			Logger.info("WebCal", "using if-none-match: " + cacheResource.getFileEtag());
			getRequest.setIfNoneMatch(cacheResource.getFileEtag());
		}

		if (execute(getRequest)) {
			DecodingStream decodingStream = new DecodingStream(getRequest.getContent());
			// The download time, the expiry (only if it lies in the future) and the etag (unless
			// it is the placeholder) are saved before the body is read. The cache file is filled
			// only as the caller consumes and closes the returned stream.
			cacheResource.setLastDownload(System.currentTimeMillis());
			long exp = getRequest.getExpires();
			if (exp != -1 && exp > System.currentTimeMillis()) {
				Logger.info("WebCal", "local copy will expire on : " + exp);
				cacheResource.setExpiryTime(exp);
			}
			if (!"---no etag returned on GET---".equals(getRequest.getEtag()))
				cacheResource.setFileEtag(getRequest.getEtag());
			cacheResource.save(appContext);
			return new TeeInputStream(decodingStream, new FileOutputStream(cacheResource.getDataFile()));
		}
		else if (getRequest.getStatusCode2() == 304) {
			cacheResource.setLastDownload(System.currentTimeMillis());
			cacheResource.save(appContext);
			Logger.info("WebCal", "Server retured \"not modified\" - using local copy");
			return new TeeInputStream(new FileInputStream(cacheResource.getDataFile()), new OutputStream() {
				@Override
				public void write(int oneByte) {
				}
			});
		}
		else {
			if (getRequest.getStatusCode2() == 404)
				throw new DavNotFoundException("get on '" + baseUri + "' failed with 404 Not Found " + EntityUtils.toString(getRequest.getEntity()));
			else
				throw new StatusException(getRequest.getStatusCode2(), "get", EntityUtils.toString(getRequest.getEntity()));
		}
	}

	/**
	 * Parses a hex color with an optional leading '#' into an opaque ARGB int. Six digits such as
	 * "00FF00" become 0xFF00FF00. Longer values are read as RRGGBBAA: for "FF000080", the alpha
	 * byte is shifted off, leaving 0xFF0000, and alpha is forced to give 0xFFFF0000. An empty
	 * string, a stray '#' or more than 16 digits causes NumberFormatException, so the method
	 * returns null.
	 */
	private Integer parseColor(String color) {
		if (color == null)
			return null;
		if (color.startsWith("#"))
			color = color.substring(1);
		try {
			int cval = (int) Long.parseLong(color, 16);
			if (color.length() > 6)
				cval = (cval >> 8 & 0xffffff) | 0xff000000;
			else
				cval = cval | 0xff000000;
			return cval;
		}
		catch (NumberFormatException e) {
			Logger.debug("WebCal", "error in color " + color);
			return null;
		}
	}

	/**
	 * Clears the sets before the scan. The finally block closes the stream even when indexing
	 * fails; on the download path, closing also closes the cache file output.
	 */
	private void propfindItems(String type) throws IOException, NoSuchAlgorithmException, AuthFailureException, ProcessingException {
		Logger.info("WebCal", "scanning ics feed!");
		uids.clear();
		deletedUids.clear();
		indexedIds.clear();

		InputStream is = openCalendarStream();

		try {
			indexObjects(is, type);
		}
		finally {
			is.close();
		}
	}

	@Override
	public void multiget(List<String> idsToMget) {
	}

	@SneakyThrows
	@Override
	public VCalendar downloadCalendar(String urlString) {
		Logger.verbose("WebCal", "receiving calendar from url: " + urlString);
		File f = cacheResource.getDataFile();
		RandomAccessFile raf = new RandomAccessFile(f, "r");

		try {
			// determine the component value(s) of the component to extract
			MarkedValue uid = null;
			for (MarkedValue mv : parsedCalendar.valuesByMarker.get(uidMarker)) {
				if (urlString.equals(baseUri.toString() + "#" + mv.toString())) {
					uid = mv;
					break;
				}
			}

			List<ParsedComponent> ranges = new ArrayList<ParsedComponent>(32);

			Set<String> timezones = new HashSet<String>(8);
			List<MarkedValue> tzCandidates = parsedCalendar.valuesByMarker.get(tzidMarker);
			if (tzCandidates != null) {
				for (ParsedComponent pc : parsedCalendar.componentsByValue.get(uid)) {
					for (MarkedValue mv : pc.getValues()) {
						if (mv.getMarker() == tzidParam) {
							String tzid = CertificateUtils.unquote(mv.toString());
							// The timezones set adds each time zone's ranges only once, even when
							// several properties use the same TZID.
							if (!timezones.contains(tzid)) {
								for (MarkedValue tzc : tzCandidates) {
									if (TextUtils.equals(tzc.toString(), tzid)) {
										Logger.debug("WebCal", "adding '" + tzid + "' to ranges");
										timezones.add(tzid);
										ranges.addAll(parsedCalendar.componentsByValue.get(tzc));
									}
								}
							}
						}
					}
				}
			}

			// Time zone ranges are placed before the component, so the parser sees the definitions
			// before their use.
			ranges.addAll(parsedCalendar.componentsByValue.get(uid));

			RangeReader rr = new RangeReader(ranges, raf);

			try {
				String vcalOpen = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\n";
				rr.prepend(vcalOpen.getBytes());
				String vcalClose = "END:VCALENDAR\r\n";
				rr.append(vcalClose.getBytes());
				// A single ContentReader is kept and reset for each call, rather than created
				// anew.
				if (calendarParser == null) {
					calendarParser = new ContentReader(rr, "UTF-8", 29);
				}
				else {
					calendarParser.reset(rr);
				}

				VCalendar c = (VCalendar) CalendarFactory.parse(calendarParser, 93);
				if (c == null)
					return null;
				// The calendar uid is set to the stamp text recorded for this id, not to the
				// iCalendar UID.
				c.setUid(getEtag(urlString));

				return c;

			}
			finally {
				rr.close();
			}
		}
		catch (Exception e) {
			Logger.verbose("WebCal", " " + e.getMessage());
			e.printStackTrace();
			return null;
		}
		finally {
			raf.close();
		}
	}

	/**
	 * Passes the data through to the caller and copies every byte read into out, replacing each CR
	 * with LF in both. close closes both streams.
	 */
	private static class TeeInputStream extends InputStream {

		private final InputStream in;
		private final OutputStream out;

		public TeeInputStream(InputStream in, OutputStream out) {
			this.in = in;
			this.out = out;
		}

		@Override
		public void close() throws IOException {
			in.close();
			out.close();
		}

		@Override
		public int read() throws IOException {
			int bt = in.read();
			if (bt == '\r')
				bt = '\n'; // CR is passed on as LF
			// End of stream (-1) is returned but not written to the copy.
			if (bt >= 0) {
				out.write(bt);
			}
			return bt;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			return read(buffer, 0, buffer.length);
		}

		@Override
		public int read(byte[] buffer, int off, int len) throws IOException {
			int read = in.read(buffer, off, len);
			if (read > 0) {
				// CR is passed on as LF
				for (int i = 0; i < read; i++) {
					if (buffer[off + i] == '\r') {
						buffer[off + i] = '\n';
					}
				}
				out.write(buffer, off, read);

			}
			return read;
		}
	}

	@Override
	public boolean isIncremental() {
		return incremental;
	}

	@Override
	public boolean needsFullSync() {
		return lastSyncOk;
	}

	/**
	 * The parameter is used as a header name. The method returns the first value of that header
	 * from the last HEAD response, or null if no HEAD request has been made or the header is
	 * absent.
	 */
	@Override
	public String getHeaderValue(String etag) {
		if (headRequest == null)
			return null;
		Header[] headers = headRequest.getHeaders(etag);
		if (headers == null || headers.length == 0)
			return null;
		return headers[0].getValue();
	}

	private DavHeadRequest headRequest;

	@Override
	public boolean checkDavSupport() throws IOException, AuthFailureException, ProcessingException {
		long now = System.currentTimeMillis();

		// If the feed was downloaded before and a HEAD request ran within the last 59 s, no
		// request is sent. The file etag becomes the server etag, and the sequence is set just
		// below the download time.
		if (cacheResource.getLastDownload() > 0 && cacheResource.getLastHead() > now - 59000) {
			cacheResource.setServerEtag(cacheResource.getFileEtag());
			cacheResource.setSequence(cacheResource.getLastDownload() - 1);
			cacheResource.setLastHead(now);
			cacheResource.save(appContext);
			return true;
		}

		Logger.verbose("WebCal", "running Head request");
		headRequest = new DavHeadRequest(baseUri);
		boolean headOk = execute(headRequest);

		// The GET fallback happens only when the feed was never downloaded. It reads the first
		// chunk, drains the rest so that the tee writes the whole cache file, and accepts the feed
		// if it starts with BEGIN:VCALENDAR in any case.
		if ((!headOk || !"text/calendar".equalsIgnoreCase(new ContentTypeValue(headRequest.getContentType()).mimeType)) && cacheResource.getLastDownload() < 0) {
			Logger.info("WebCal", "HEAD request failed, retrying GET request");
			InputStreamReader isr = null;
			try {
				isr = new InputStreamReader(openCalendarStream());
				char[] buffer = new char[1024];
				char[] buffer2 = new char[32768];
				int l = isr.read(buffer);
				while (isr.read(buffer2) > 0)
					;
				if (l > 0)
					return new String(buffer, 0, l).toUpperCase(Locale.ENGLISH).startsWith("BEGIN:VCALENDAR");
			}
			catch (Exception e) {
				Logger.error("WebCal", "could not fetch data", e);
			}
			finally {
				if (isr != null)
					isr.close();
			}
			return false;
		}
		Logger.info("WebCal", "content-type " + headRequest.getContentType());
		Logger.info("WebCal", "etag " + headRequest.getEtag());
		String etag = headRequest.getEtag();
		if (!"---no etag returned on HEAD---".equals(etag))
			cacheResource.setServerEtag(etag);
		long lm = headRequest.getLastModified();
		// 24L*3600*100000 ms is 100 days, so only a Last-Modified value newer than 100 days before
		// now is used as the sequence.
		if (lm > now - 24L * 3600 * 100000) {
			Logger.verbose("WebCal", "last modification: " + lm);
			// use Last-Modified as Sequence value
			cacheResource.setSequence(lm);
		}
		// check really new resource is available
		if ((etag == null || "---no etag returned on HEAD---".equals(etag)) && lm > now - 60000) {
			Logger.info("WebCal", "last-modified just changed, checking again");
			// maybe we just arrived in another second but the ressource hasn't changed; try again
			try {
				Thread.sleep(1100);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			// If a second HEAD request 1.1 s later reports a different Last-Modified, the header
			// seems to follow the clock, so the sequence is cleared to -1.
			if (execute(headRequest)) {
				if (lm != headRequest.getLastModified()) {
					Logger.verbose("WebCal", "ignoring last-modified, look like it's always the current time");
					cacheResource.setSequence(-1);
				}
			}
		}

		if (cacheResource.getLastDownload() > 0) {
			cacheResource.setLastHead(now);
			cacheResource.save(appContext);
		}
		// && binds tighter than ||: the method returns true for a successful text/calendar HEAD
		// response, or whenever an earlier download exists.
		return headOk && "text/calendar".equalsIgnoreCase(new ContentTypeValue(headRequest.getContentType()).mimeType) || cacheResource.getLastDownload() > 0;
	}

	@Override
	public void deleteResource(String path) {
	}

	@Override
	public void reset2() {
		uids.clear();
		deletedUids.clear();
		indexedIds.clear();
		incremental = true;
		lastSyncOk = false;
	}

	/**
	 * Runs checkDavSupport once if no HEAD request has been made yet. Its errors are only printed,
	 * so discovery continues with the feed itself.
	 */
	@Override
	public AbstractCalendarResource discoverCalendar() {
		if (headRequest == null) {
			try {
				checkDavSupport();
			}
			catch (ClientProtocolException e1) {
				e1.printStackTrace();
			}
			catch (IOException e1) {
				e1.printStackTrace();
			}
			catch (ProcessingException e) {
				e.printStackTrace();
			}
			catch (AuthFailureException e) {
				e.printStackTrace();
			}
		}
		InputStreamReader isr = null;
		String calendarName = null;
		try {
			isr = new InputStreamReader(openCalendarStream());
			char[] buffer = new char[1024];
			char[] buffer2 = new char[8192];

			// The first 1024 characters are kept for pattern matching, and the rest is read only
			// to count the size. Since size starts at len and len > 0 is checked below, the
			// division by size can never be by zero.
			int len = isr.read(buffer);
			int size = len;
			int c;
			while ((c = isr.read(buffer2)) > 0)
				size += c;
			Logger.info("WebCal", "calendar size " + size + " bytes");
			if (len > 0) {
				String calendarHead = new String(buffer, 0, len);
				Matcher m = calNamePattern.matcher(calendarHead);
				if (m.find()) {
					cacheResource.setDisplayName((calendarName = m.group(1)));
				}
				else {
					Logger.info("WebCal", "no name found");
				}
				m = colorPattern.matcher(calendarHead);
				if (m.find()) {
					Integer color = parseColor(m.group(1));
					if (color != null)
						cacheResource.setColor(color);
				}
				else {
					Logger.info("WebCal", "no color found");
				}

				// search for TTL entry:
				m = ttlPattern.matcher(calendarHead);
				if (m.find()) {
					DurationCalculator dc = new DurationCalculator();
					dc.parse(m.group(1), true);
					// The TTL sets the refresh rate, with a floor of 30 minutes; for example, PT1H
					// gives 3,600,000 ms.
					cacheResource.setRefreshRate(Math.max(dc.getMillis(), 30 * 60000));
					Logger.info("WebCal", "set max update interval based on TTL to " + dc.getMillis() + " ms");
				}
				else {
					// at least one update per day, even for feeds larger than 1 MB
					int fsize = Math.max(Math.min(1024 * 1024 / size, 96), 1);
					cacheResource.setRefreshRate(86400000 / fsize);
					Logger.info("WebCal", "not TTL found, set max update interval to " + (86400 / fsize) + " s");
				}
			}
		}
		catch (Exception e) {
			Logger.error("WebCal", "error while reading calendar", e);
		}
		finally {
			if (isr != null)
				try {
					isr.close();
				}
				catch (IOException e) {
				}
		}
		// Without X-WR-CALNAME, the name comes from the HEAD filename or else the last URI path
		// segment, with ".ics" removed and underscores turned into spaces. An empty result falls
		// back to the whole path.
		if (calendarName == null && headRequest != null) {
			String path = headRequest.getFilename();
			if (path == null) {
				String uriPath = baseUri.getPath();
				path = uriPath.substring(uriPath.lastIndexOf('/') + 1);
			}
			if (path.endsWith(".ics"))
				path = path.substring(0, path.length() - 4);
			cacheResource.setDisplayName(path.length() > 0 ? path.replace("_", " ") : baseUri.getPath());
		}
		return cacheResource;
	}

	@Override
	public String getEtag(String ex_uid) {
		// Returns null for ids that the last scan did not index.
		return idToUrl.get(ex_uid);
	}

	@Override
	public Iterator<String> getChangedUrls() {
		// Every indexed component is reported as changed on each sync.
		return indexedIds.iterator();
	}

	@Override
	public Iterator<String> getAddedUrls() {
		return uids.iterator();
	}

	@Override
	public Iterator<String> getRemovedUrls() {
		return deletedUids.iterator();
	}

	@Override
	public boolean hasDummyEtags() {
		return changed;
	}

	@SneakyThrows
	@Override
	public void sync(String ctag, boolean todo, boolean resext) {
		int n = 8;
		while (true)
		{
			try {
				incremental = false;
				lastSyncOk = false;
				propfindItems(todo ? "VTODO" : "VEVENT");
			}
			catch (StatusException e1) {
				if (!TextUtils.isEmpty(ctag) && (e1.statusCode == 403 || e1.statusCode == 412 || (e1.statusCode == 400 && baseUri.getHost().contains("google")))) {
					Logger.verbose("WebCal", "sync-collection error, retrying with full sync");
					ctag = "";
					n--;
					continue;
				}

				if (--n > 0 && e1.statusCode >= 500) {
					Logger.warn("WebCal", "Server error - retrying up to " + n + " times");
					continue;
				}
				throw e1;
			}
			catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			}
			catch (TransportException e1) {
				throw e1;
			}
			break;
		}
	}

	@Override
	public String cleanUrl(String href) {
		// Resolves a relative href against the feed URI.
		return baseUri.resolve(href).toString();
	}
}
