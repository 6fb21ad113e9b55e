package caldav;

import xml.CodecRegistry;

/**
 * The calendar properties a collection discovery asks for.
 */
public final class CalendarProperties
{
	public static final class Keys
	{
		/**
		 * calendarserver.org getctag.
		 */
		public static final CodecRegistry<String> ctagProperty = DavProperties.CalendarProperties.ctagProperty;

		/**
		 * Apple calendar-color.
		 */
		public static final CodecRegistry<Integer> calendarColorProperty = DavProperties.CalendarProperties.calendarColorProperty;
	}
}
