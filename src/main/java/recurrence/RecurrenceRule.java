package recurrence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A recurrence rule (RFC 5545, section 3.3.10) as written in an RRULE or EXRULE property. The rule is checked part by part; {@link RfcMode} decides
 * whether a bad part makes the whole rule invalid or is dropped.
 */
public class RecurrenceRule
{
	/**
	 * How strictly a rule is parsed.
	 */
	public enum RfcMode
	{
		/**
		 * Any unknown or invalid part makes the rule invalid.
		 */
		RFC5545_STRICT,

		/**
		 * Part names and values are read ignoring case; unknown and invalid parts (except FREQ) are dropped; UNTIL wins over COUNT.
		 */
		RFC2445_LAX
	}

	/**
	 * The days of the week.
	 */
	public enum Weekday
	{
		SU, MO, TU, WE, TH, FR, SA
	}

	private final static Set<String> FREQUENCIES = new HashSet<String>(Arrays.asList("SECONDLY", "MINUTELY", "HOURLY", "DAILY", "WEEKLY", "MONTHLY",
		"YEARLY"));

	private final static Pattern NUMBER = Pattern.compile("[1-9]\\d*");

	private final static Pattern UNTIL = Pattern.compile("\\d{8}(T\\d{6}Z?)?");

	private final static Pattern BYDAY = Pattern.compile("([+-]?([1-9]|[1-4]\\d|5[0-3]))?(SU|MO|TU|WE|TH|FR|SA)");

	/**
	 * Allowed ranges of the numeric BYxxx parts: min, max (0 is never allowed for those that may be negative).
	 */
	private final static Map<String, int[]> RANGES = new LinkedHashMap<String, int[]>();

	static
	{
		RANGES.put("BYSECOND", new int[] { 0, 60 });
		RANGES.put("BYMINUTE", new int[] { 0, 59 });
		RANGES.put("BYHOUR", new int[] { 0, 23 });
		RANGES.put("BYMONTHDAY", new int[] { -31, 31 });
		RANGES.put("BYYEARDAY", new int[] { -366, 366 });
		RANGES.put("BYWEEKNO", new int[] { -53, 53 });
		RANGES.put("BYMONTH", new int[] { 1, 12 });
		RANGES.put("BYSETPOS", new int[] { -366, 366 });
	}

	/**
	 * The parts of the rule in their order, names in upper case.
	 */
	private final Map<String, String> parts = new LinkedHashMap<String, String>();

	private final RfcMode mode;

	private Weekday weekStart = Weekday.MO;

	private boolean explicitWeekStart = false;


	public RecurrenceRule(String rule, RfcMode mode) throws InvalidRecurrenceRuleException
	{
		this.mode = mode;
		if (rule == null)
		{
			throw new InvalidRecurrenceRuleException("missing rule");
		}
		boolean strict = mode == RfcMode.RFC5545_STRICT;
		for (String part : rule.split(";"))
		{
			if (part.length() == 0)
			{
				if (strict)
				{
					throw new InvalidRecurrenceRuleException("empty part in '" + rule + "'");
				}
				continue;
			}
			int eq = part.indexOf('=');
			if (eq <= 0)
			{
				if (strict)
				{
					throw new InvalidRecurrenceRuleException("invalid part '" + part + "' in '" + rule + "'");
				}
				continue;
			}
			String name = part.substring(0, eq);
			String value = part.substring(eq + 1);
			if (!strict)
			{
				name = name.trim().toUpperCase(Locale.ENGLISH);
				value = value.trim().toUpperCase(Locale.ENGLISH);
			}
			if (parts.containsKey(name) && strict)
			{
				throw new InvalidRecurrenceRuleException("duplicate part " + name + " in '" + rule + "'");
			}
			if (!isValid(name, value))
			{
				if (strict || "FREQ".equals(name))
				{
					throw new InvalidRecurrenceRuleException("invalid part '" + part + "' in '" + rule + "'");
				}
				continue;
			}
			if ("WKST".equals(name))
			{
				weekStart = Weekday.valueOf(value);
				explicitWeekStart = true;
			}
			parts.put(name, value);
		}
		if (!parts.containsKey("FREQ"))
		{
			throw new InvalidRecurrenceRuleException("missing FREQ in '" + rule + "'");
		}
		if (parts.containsKey("COUNT") && parts.containsKey("UNTIL"))
		{
			if (strict)
			{
				throw new InvalidRecurrenceRuleException("COUNT and UNTIL in '" + rule + "'");
			}
			parts.remove("COUNT");
		}
	}


	private static boolean isValid(String name, String value)
	{
		if ("FREQ".equals(name))
		{
			return FREQUENCIES.contains(value);
		}
		if ("INTERVAL".equals(name) || "COUNT".equals(name))
		{
			return NUMBER.matcher(value).matches();
		}
		if ("UNTIL".equals(name))
		{
			return UNTIL.matcher(value).matches();
		}
		if ("WKST".equals(name))
		{
			try
			{
				Weekday.valueOf(value);
				return true;
			}
			catch (IllegalArgumentException e)
			{
				return false;
			}
		}
		if ("BYDAY".equals(name))
		{
			for (String day : value.split(",", -1))
			{
				if (!BYDAY.matcher(day).matches())
				{
					return false;
				}
			}
			return true;
		}
		int[] range = RANGES.get(name);
		if (range != null)
		{
			for (String number : value.split(",", -1))
			{
				try
				{
					int n = Integer.parseInt(number.startsWith("+") ? number.substring(1) : number);
					if (n < range[0] || n > range[1] || n == 0 && range[0] < 0)
					{
						return false;
					}
				}
				catch (NumberFormatException e)
				{
					return false;
				}
			}
			return true;
		}
		// extension parts
		return name.startsWith("X-");
	}


	public RfcMode getMode()
	{
		return mode;
	}


	public Weekday getWeekStart()
	{
		return weekStart;
	}


	/**
	 * Sets the first day of the week.
	 * 
	 * @param explicit
	 *            whether WKST is written even if it is the default (MO).
	 */
	public void setWeekStart(Weekday weekStart, boolean explicit)
	{
		this.weekStart = weekStart;
		this.explicitWeekStart = explicit || weekStart != Weekday.MO;
		parts.remove("WKST");
	}


	/**
	 * Returns the value of the given part or <code>null</code>.
	 */
	public String getPart(String name)
	{
		return "WKST".equals(name) ? (explicitWeekStart ? weekStart.name() : null) : parts.get(name);
	}


	@Override
	public String toString()
	{
		List<String> result = new ArrayList<String>(parts.size() + 1);
		result.add("FREQ=" + parts.get("FREQ"));
		for (Map.Entry<String, String> part : parts.entrySet())
		{
			if (!"FREQ".equals(part.getKey()) && !"WKST".equals(part.getKey()))
			{
				result.add(part.getKey() + "=" + part.getValue());
			}
		}
		if (explicitWeekStart)
		{
			result.add("WKST=" + weekStart.name());
		}
		StringBuilder rule = new StringBuilder(64);
		for (String part : result)
		{
			if (rule.length() > 0)
			{
				rule.append(';');
			}
			rule.append(part);
		}
		return rule.toString();
	}
}
