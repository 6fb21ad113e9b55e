/*
 * Exercises the DAV client classes against one Radicale server that is started before the first
 * test and closed after the last. Each test creates its own collection and seeds it through the
 * server helper with text built by event or card. It then drives DavClient2 or DavClient through
 * listing, fetching, conditional writes and deletes, and checks the results both from the client
 * and by reading the server back directly. The calendar test runs request objects through execute
 * and gathers responses with a MultistatusCallback. The address-book test uses the sync and card
 * methods instead.
 */
package dav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dmfs.mimedir.vcard.VCard;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dav.CalDavMultiget;
import app.dav.CalDavQuery;
import app.dav.DavDeleteRequest;
import app.dav.DavPut;
import app.dav2.DavClient;
import app.dav2.DavClient2;
import caldav.xml.CompFilter;
import caldav.xml.FilterElement;
import errors.ProcessingException;
import errors.StatusException;
import testutil.Radicale;
import webdav.DavProperty;
import webdav.DavResponse;
import webdav.MultistatusCallback;
import webdav.TextProperty;


/**
 * The DAV client layer against Radicale: a calendar's events listed (calendar-query), fetched (calendar-multiget), put and deleted; an
 * address book's cards listed (sync-collection), fetched (addressbook-multiget), added, updated with If-Match and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class DavClientTest
{
	private static Radicale radicale;


	@BeforeClass
	public static void startServer() throws Exception
	{
		radicale = Radicale.start();
	}


	@AfterClass
	public static void stopServer()
	{
		radicale.close();
	}


	private static String event(String uid, String summary)
	{
		// Minimal CRLF-separated iCalendar text with a fixed stamp and fixed times; only UID and
		// SUMMARY vary. For example, ("one", "First") gives UID:one and SUMMARY:First.
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//test//EN\r\nBEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:20240101T000000Z\r\n"
			+ "DTSTART:20240102T100000Z\r\nDTEND:20240102T110000Z\r\nSUMMARY:" + summary + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
	}


	private static String card(String uid, String name)
	{
		return "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:" + uid + "\r\nFN:" + name + "\r\nN:" + name + ";;;;\r\nEMAIL:" + uid + "@example.com\r\nEND:VCARD\r\n";
	}


	@Test
	public void calendarEventsListedFetchedPutAndDeleted() throws Exception
	{
		String calendar = radicale.createCalendar("cal");
		radicale.put(calendar + "one.ics", "text/calendar", event("one", "First"));
		radicale.put(calendar + "two.ics", "text/calendar", event("two", "Second"));

		DavClient2 client = new DavClient2(calendar)
		{
		};
		client.setCredentials(radicale.user, radicale.password);
		client.disableReadOnly();

		// list the events with a calendar-query
		final Map<String, String> etags = new TreeMap<String, String>();
		CalDavQuery query = new CalDavQuery(URI.create(calendar));
		query.addProperty(DavProperty.createDefault("getetag"));
		FilterElement filter = new FilterElement();
		filter.addChild(new CompFilter("VCALENDAR").addChild(new CompFilter("VEVENT")));
		query.setFilter(filter);
		// A second setFilter call, this time with the callback that records each response's href
		// path and ETag text. The TreeMap keeps the paths sorted.
		query.setFilter(new MultistatusCallback()
		{
			@Override
			public boolean onResponse(DavResponse response)
			{
				etags.put(response.getHref().getPath(), ((TextProperty) response.getPropertyByName("getetag")).getText());
				return true;
			}
		});
		assertTrue(client.execute(query));
		assertEquals(2, etags.size());
		// The keys are paths, not full URLs, so they are compared with the calendar URL's path
		// plus the file name.
		String path = URI.create(calendar).getPath();
		assertTrue(etags.containsKey(path + "one.ics"));
		assertTrue(etags.containsKey(path + "two.ics"));

		// fetch both with a calendar-multiget
		final List<String> data = new ArrayList<String>();
		CalDavMultiget multiget = new CalDavMultiget(URI.create(calendar));
		multiget.addProperty(DavProperty.createDefault("getetag"));
		multiget.addProperty(DavProperty.create("calendar-data", "urn:ietf:params:xml:ns:caldav"));
		List<String> hrefs = new ArrayList<String>();
		for (String href : etags.keySet())
		{
			// Rebuilds absolute hrefs by cutting the collection path off each key and appending
			// the rest to the calendar URL. For example, path + "one.ics" becomes calendar +
			// "one.ics".
			hrefs.add(calendar + href.substring(path.length()));
		}
		multiget.addHrefs(hrefs);
		multiget.setFilter(new MultistatusCallback()
		{
			@Override
			public boolean onResponse(DavResponse response)
			{
				data.add(((TextProperty) response.getProperty("calendar-data", "urn:ietf:params:xml:ns:caldav")).getText());
				return true;
			}
		});
		assertTrue(client.execute(multiget));
		assertEquals(2, data.size());
		// The order of the multiget responses is not checked, so both entries are tested.
		assertTrue(data.get(0).contains("SUMMARY:First") || data.get(1).contains("SUMMARY:First"));

		// put a third event, only if there is none
		DavPut put = new DavPut(URI.create(calendar + "three.ics"));
		put.setContentType("text/calendar; charset=utf-8");
		put.setEntity(new org.apache.http.entity.StringEntity(event("three", "Third"), "UTF-8"));
		put.setIfNoneMatch();
		assertTrue(client.execute(put));
		// The server answered the create with an ETag for the new resource.
		assertNotNull(put.getEtag());
		assertTrue(radicale.get(calendar + "three.ics").body.contains("SUMMARY:Third"));

		// a second create at the same place fails (412)
		DavPut again = new DavPut(URI.create(calendar + "three.ics"));
		again.setEntity(new org.apache.http.entity.StringEntity(event("three", "Third"), "UTF-8"));
		again.setIfNoneMatch();
		assertFalse(client.execute(again));
		// 412 is HTTP's Precondition Failed. The resource now exists, so the If-None-Match
		// condition fails and execute returns false.
		assertEquals(412, again.getStatusCode2());

		// delete it
		assertTrue(client.execute(new DavDeleteRequest(URI.create(calendar + "three.ics"))));
		assertEquals(404, radicale.get(calendar + "three.ics").status);
	}


	@Test
	public void addressBookCardsSyncedFetchedAddedUpdatedAndDeleted() throws Exception
	{
		String addressBook = radicale.createAddressBook("contacts");
		radicale.put(addressBook + "anna.vcf", "text/vcard", card("anna", "Anna"));
		radicale.put(addressBook + "bert.vcf", "text/vcard", card("bert", "Bert"));

		DavClient client = new DavClient(addressBook);
		client.setCredentials(radicale.user, radicale.password);
		client.disableReadOnly();

		// initial sync lists both cards as added
		client.sync(null);
		// After a sync without a token, isSyncComplete is false. After the token sync below it is
		// true, and after an unknown token it is false again.
		assertFalse(client.isSyncComplete());
		List<String> added = list(client.getAddedItems());
		assertEquals(2, added.size());
		assertTrue(added.contains(addressBook + "anna.vcf"));
		String token = client.getSyncToken();
		assertNotNull(token);
		String annaEtag = client.getEtag(addressBook + "anna.vcf");
		assertNotNull(annaEtag);
		// The client keeps ETags without the quotes they carry in the HTTP header.
		assertFalse(annaEtag.startsWith("\""));

		// fetch them with one addressbook-multiget
		client.fetchCards(added);
		VCard anna = client.fetchCard(addressBook + "anna.vcf");
		assertNotNull(anna);
		// The fetched card carries its ETag as its label, equal to the one from the listing.
		assertEquals(annaEtag, anna.getLabel());
		assertTrue(anna.toString().contains("FN:Anna"));

		// add a new card
		VCard carl = new VCard(0x1d);
		carl.addProperty(VCard.createEntity("", "UID", "carl"));
		carl.addProperty(VCard.createEntity("", "FN", "Carl"));
		String carlHref = client.toSafeUri("carl/?.vcf");
		// The '/' and '?' of the requested name are dropped, so "carl/?.vcf" becomes "carl.vcf"
		// inside the address book.
		assertEquals(addressBook + "carl.vcf", carlHref);
		String carlEtag = client.addCard(carlHref, carl);
		assertNotNull(carlEtag);
		assertTrue(radicale.get(carlHref).body.contains("FN:Carl"));

		// an update with a stale ETag is refused, one with the current ETag is stored
		try
		{
			client.uploadCard(addressBook + "anna.vcf", "stale", anna);
			// AssertionError is not a StatusException, so a successful upload fails the test
			// instead of being caught below.
			throw new AssertionError("upload with stale etag succeeded");
		}
		catch (StatusException e)
		{
			assertEquals(412, e.statusCode);
		}
		// The ETag from the listing is still current, since no write has touched Anna yet, so the
		// same card is accepted.
		assertNotNull(client.uploadCard(addressBook + "anna.vcf", annaEtag, anna));

		// delete one on the server side
		assertTrue(client.deleteCard(addressBook + "bert.vcf"));

		// the next sync lists only the changes since the token
		client.sync(token);
		assertTrue(client.isSyncComplete());
		List<String> changes = list(client.getAddedItems());
		// Anna was updated and Carl was added. Both lists are merged so the test does not depend
		// on which list each one lands in.
		changes.addAll(list(client.getChangedItems()));
		assertTrue(changes.contains(carlHref));
		assertTrue(changes.contains(addressBook + "anna.vcf"));
		assertEquals(1, list(client.getDeletedItems()).size());
		// list drained the first iterator, so getDeletedItems is called again to get a fresh one.
		assertEquals(addressBook + "bert.vcf", client.getDeletedItems().next());
		assertEquals(404, radicale.get(addressBook + "bert.vcf").status);

		// a token the server no longer knows gives the full listing
		client.sync("http://radicale.org/ns/sync/0000000000000000000000000000000000000000000000000000000000000000");
		assertFalse(client.isSyncComplete());
		// Anna and Carl remain after Bert's delete, so the full listing has two entries.
		assertEquals(2, list(client.getAddedItems()).size());
	}


	@Test(expected = ProcessingException.class)
	public void wrongPasswordIsRefused() throws Exception
	{
		DavClient client = new DavClient(radicale.userUrl());
		client.setCredentials(radicale.user, "wrong");
		// The wrong password must surface as a ProcessingException from the first request.
		client.sync(null);
	}


	private static List<String> list(Iterator<String> iterator)
	{
		// Consumes the iterator, which cannot be read again afterwards.
		List<String> result = new ArrayList<String>();
		while (iterator.hasNext())
		{
			result.add(iterator.next());
		}
		return result;
	}
}
