/*
 * Round-trips iCalendar and vCard text through the mimedir entity classes. parse wraps a string's
 * UTF-8 bytes in a ContentReader for CalendarFactory, and write serializes a component back to a
 * UTF-8 string. Each test registers the component types it reads before its first parse. The
 * checks cover unescaping, unfolding, time zones, recurrence rules, nested alarms, unknown
 * properties, quoted-printable vCard 2.1 values, grouped properties and binary photos. They also
 * check that edited values survive a write and a second parse.
 */
package mimedir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.text.format.Time;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.dmfs.mimedir.icalendar.DateTimeEntity;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.UnescapedTextEntity;
import org.dmfs.mimedir.icalendar.VAlarm;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.vcard.PhotoEntity;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.TextListEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import core.CalendarComponent;
import core.CalendarFactory;
import core.ContentReader;
import parser.VCardParseException;
import recurrence.RecurrenceRule;

/**
 * Parses and writes back an event and a contact through the app's iCalendar and vCard classes.
 */
@RunWith(RobolectricTestRunner.class)
public class MimeDirTest
{
	/**
	 * The DESCRIPTION of ICS after unfolding and unescaping. The continuation line is joined, and
	 * the escaped comma, semicolon and n become ',', ';' and a line break.
	 */
	private static final String LONG_TEXT = "A description that is long enough to be folded, with a comma; a semicolon and a second line\nthat ends here.";

	/**
	 * DESCRIPTION is folded over two lines, the second starting with a space. X-UNKNOWN-PROP
	 * carries a quoted parameter value containing a colon, which must not end the parameter part.
	 */
	private static final String ICS = "BEGIN:VCALENDAR\r\n" + "VERSION:2.0\r\n" + "PRODID:-//test//EN\r\n" + "BEGIN:VEVENT\r\n" + "UID:event-1\r\n"
		+ "DTSTAMP:20240101T120000Z\r\n" + "DTSTART;TZID=Europe/Berlin:20240115T093000\r\n" + "DTEND;TZID=Europe/Berlin:20240115T103000\r\n"
		+ "SUMMARY:Team\\, weekly\r\n" + "LOCATION:C:\\\\new\r\n" + "DESCRIPTION:A description that is long enough to be folded\\, with a comma\\; a semicolon and a seco\r\n"
		+ " nd line\\nthat ends here.\r\n" + "RRULE:FREQ=WEEKLY;BYDAY=MO;COUNT=10\r\n" + "X-UNKNOWN-PROP;X-P=\"a:b\":kept\r\n" + "BEGIN:VALARM\r\n"
		+ "ACTION:DISPLAY\r\n" + "TRIGGER:-PT15M\r\n" + "DESCRIPTION:Reminder\r\n" + "END:VALARM\r\n" + "END:VEVENT\r\n" + "END:VCALENDAR\r\n";


	private static CalendarComponent parse(String text) throws Exception
	{
		return CalendarFactory.parse(new ContentReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "UTF-8", 29), 29);
	}


	private static String write(CalendarComponent component) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		component.writeTo(out);
		return out.toString("UTF-8");
	}


	@Test
	public void eventWithRecurrenceAndAlarmRoundTrips() throws Exception
	{
		VCalendar.register();
		VCalendar calendar = (VCalendar) parse(ICS);
		VEvent event = (VEvent) calendar.getComponents(VEvent.class).iterator().next();

		assertEquals("Team, weekly", ((TextEntity) event.getProperty("SUMMARY")).getText());
		// an escaped backslash before "n" is no line break
		assertEquals("C:\\new", ((TextEntity) event.getProperty("LOCATION")).getText());
		assertEquals(LONG_TEXT, ((TextEntity) event.getProperty("DESCRIPTION")).getText());
		Time start = ((DateTimeEntity) event.getProperty("DTSTART")).getTime();
		// DTSTART keeps its local wall time together with its TZID rather than being converted, so
		// the hour stays 9.
		assertEquals("Europe/Berlin", start.timezone);
		assertEquals(9, start.hour);
		// The RRULE value is re-parsed in strict RFC 5545 mode and must serialize back to the same
		// text.
		RecurrenceRule rule = new RecurrenceRule(((UnescapedTextEntity) event.getProperty("RRULE")).getText(), RecurrenceRule.RfcMode.RFC5545_STRICT);
		assertEquals("FREQ=WEEKLY;BYDAY=MO;COUNT=10", rule.toString());
		Set<CalendarComponent> alarms = event.getComponents(VAlarm.class);
		assertEquals(1, alarms.size());
		assertEquals("-PT15M", ((TextEntity) alarms.iterator().next().getProperty("TRIGGER")).getText());

		// change the event and write it
		event.replaceProperty(VEvent.createEntity("", "SUMMARY", "Team, monthly"));
		String ics = write(calendar);
		// Each physical line, folded continuations included, must stay within RFC 5545's 75-octet
		// limit. Length is counted in UTF-8 bytes, not characters.
		for (String line : ics.split("\r\n"))
		{
			assertTrue(line, line.getBytes(StandardCharsets.UTF_8).length <= 75);
		}
		assertTrue(ics, ics.startsWith("BEGIN:VCALENDAR\r\n"));
		// The comma in the new summary is escaped again on writing.
		assertTrue(ics, ics.contains("SUMMARY:Team\\, monthly\r\n"));
		assertTrue(ics, ics.contains("DTSTART;TZID=Europe/Berlin:20240115T093000\r\n"));
		// The unknown property and its quoted parameter are written back unchanged.
		assertTrue(ics, ics.contains("X-UNKNOWN-PROP;X-P=\"a:b\":kept\r\n"));
		// The nested alarm is written after the event's own properties.
		assertTrue(ics, ics.indexOf("BEGIN:VALARM") > ics.indexOf("RRULE:"));

		// read it back
		VEvent again = (VEvent) ((VCalendar) parse(ics)).getComponents(VEvent.class).iterator().next();
		assertEquals("Team, monthly", ((TextEntity) again.getProperty("SUMMARY")).getText());
		assertEquals(LONG_TEXT, ((TextEntity) again.getProperty("DESCRIPTION")).getText());
		assertEquals("FREQ=WEEKLY;BYDAY=MO;COUNT=10", ((UnescapedTextEntity) again.getProperty("RRULE")).getText());
		assertEquals(1, again.getComponents(VAlarm.class).size());
	}


	@Test
	public void brokenAndLegacyDataIsHandled() throws Exception
	{
		VCalendar.register();
		try
		{
			parse("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:x\r\n");
			// Reached only if the unterminated calendar parses. The expected error type is
			// VCardParseException even for iCalendar input.
			fail("missing END accepted");
		}
		catch (VCardParseException e)
		{
			// expected
		}

		// vCard 2.1: unnamed TYPE parameters and a quoted-printable value with a soft line break
		VCard.registerVCard();
		VCard card = (VCard) parse("BEGIN:VCARD\r\nVERSION:2.1\r\nTEL;CELL;VOICE:123\r\n"
			+ "NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Gr=C3=BC=C3=9Fe=0D=0Aaus =\r\nBerlin\r\nEND:VCARD\r\n");
		assertEquals(2 /* mobile */, ((org.dmfs.mimedir.vcard.TextEntity) card.getProperty("TEL")).getTypeCode());
		// The trailing '=' is a soft line break that joins "aus " and "Berlin", and the encoded CR
		// LF pair comes back as a single line break.
		assertEquals("Grüße\naus Berlin", ((org.dmfs.mimedir.vcard.TextEntity) card.getProperty("NOTE")).getText());
	}


	@Test
	public void contactRoundTrips() throws Exception
	{
		// 120 bytes: two fixed leading bytes, then each byte equals its index. In Base64 they make
		// 160 characters.
		byte[] jpeg = new byte[120];
		jpeg[0] = (byte) 0xff;
		jpeg[1] = (byte) 0xd8;
		for (int i = 2; i < jpeg.length; ++i)
		{
			jpeg[i] = (byte) i;
		}
		String photo = Base64.encodeToString(jpeg, Base64.NO_WRAP);
		// The photo is folded after 40 of its 160 characters with CRLF and a space, so the parser
		// must unfold it before decoding. NOTE and CATEGORIES carry escaped backslashes and line
		// breaks.
		String vcf = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;Jane;Q.;Dr.;\r\nFN:Dr. Jane Q. Doe\r\n" + "EMAIL;TYPE=INTERNET,HOME:jane@example.com\r\n"
			+ "item1.TEL;TYPE=CELL:+49 30 1234\r\n" + "NOTE:C:\\\\new folder\\nline 2\r\n" + "CATEGORIES:C:\\\\new,friends\r\n" + "PHOTO;ENCODING=b;TYPE=JPEG:" + photo.substring(0, 40) + "\r\n " + photo.substring(40) + "\r\n"
			+ "END:VCARD\r\n";

		VCard.registerVCard();
		VCard card = (VCard) parse(vcf);

		StructuredTextEntity n = (StructuredTextEntity) card.getProperty("N");
		assertEquals("Doe", n.getPart(0));
		assertEquals("Jane", n.getPart(1));
		assertEquals("Dr. Jane Q. Doe", ((org.dmfs.mimedir.vcard.TextEntity) card.getProperty("FN")).getText());
		assertEquals("jane@example.com", ((org.dmfs.mimedir.vcard.TextEntity) card.getProperty("EMAIL")).getText());
		assertEquals("C:\\new folder\nline 2", ((org.dmfs.mimedir.vcard.TextEntity) card.getProperty("NOTE")).getText());
		// The escaped backslash stays in the first value, while the unescaped comma splits the
		// list.
		assertArrayEquals(new String[] { "C:\\new", "friends" }, ((TextListEntity) card.getProperty("CATEGORIES")).getValues(","));
		org.dmfs.mimedir.vcard.TextEntity tel = (org.dmfs.mimedir.vcard.TextEntity) card.getProperty("TEL");
		// The item1 group prefix is kept apart from the property name.
		assertEquals("item1", tel.getGroup());
		assertEquals(2 /* mobile */, tel.getTypeCode());
		PhotoEntity photoEntity = (PhotoEntity) card.getProperty("PHOTO");
		assertArrayEquals(jpeg, photoEntity.getBytes());
		assertEquals("JPEG", photoEntity.getType());

		// write it with a new name and read it back
		card.replaceProperty(VCard.createEntity("", "N", new String[] { "Doe", "John", "", "", "" }));
		String written = write(card);
		// Five parts with empty trailing ones are written as empty fields, not dropped.
		assertTrue(written, written.contains("N:Doe;John;;;\r\n"));
		VCard again = (VCard) parse(written);
		assertEquals("John", ((StructuredTextEntity) again.getProperty("N")).getPart(1));
		assertEquals("+49 30 1234", ((org.dmfs.mimedir.vcard.TextEntity) again.getProperty("TEL")).getText());
		// The photo bytes survive writing and re-parsing unchanged.
		assertArrayEquals(jpeg, ((PhotoEntity) again.getProperty("PHOTO")).getBytes());
		assertNotNull(again.getProperty("EMAIL"));
	}
}
