package core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Reads the content lines of an iCalendar or vCard stream: unfolds continuation lines (starting with a space or a tab) and joins the soft line breaks
 * of quoted-printable values (vCard 2.1).
 */
public class ContentReader
{
	private final Charset charset;

	private final int flags;

	private BufferedReader reader;

	/**
	 * The physical line read ahead, <code>null</code> if none.
	 */
	private String lookAhead;


	public ContentReader(InputStream in, String charset, int flags)
	{
		this.charset = Charset.forName(charset);
		this.flags = flags;
		reset(in);
	}


	/**
	 * Continues with another stream, so one reader can be used for many documents.
	 */
	public void reset(InputStream in)
	{
		reader = new BufferedReader(new InputStreamReader(in, charset));
		lookAhead = null;
	}


	public int getFlags()
	{
		return flags;
	}


	private String nextPhysicalLine() throws IOException
	{
		if (lookAhead != null)
		{
			String line = lookAhead;
			lookAhead = null;
			return line;
		}
		return reader.readLine();
	}


	/**
	 * Returns the next unfolded line, skipping empty lines, or <code>null</code> at the end of the stream.
	 */
	public String readLine() throws IOException
	{
		String line;
		do
		{
			line = nextPhysicalLine();
			if (line == null)
			{
				return null;
			}
		}
		while (line.trim().length() == 0);
		if (line.charAt(0) == '\uFEFF')
		{
			// byte order mark at the start of the stream
			line = line.substring(1);
		}

		StringBuilder result = new StringBuilder(line);
		boolean quotedPrintable = isQuotedPrintable(line);
		while (true)
		{
			String next = reader.readLine();
			if (next == null)
			{
				break;
			}
			if (next.length() == 0)
			{
				// empty lines are skipped, also between a line and its continuation (a feed cached with CR turned into LF)
				continue;
			}
			if (next.charAt(0) == ' ' || next.charAt(0) == '\t')
			{
				result.append(next, 1, next.length());
				quotedPrintable |= isQuotedPrintable(result);
			}
			else if (quotedPrintable && result.length() > 0 && result.charAt(result.length() - 1) == '=')
			{
				// soft line break of a quoted-printable value
				result.setLength(result.length() - 1);
				result.append(next);
			}
			else
			{
				lookAhead = next;
				break;
			}
		}
		return result.toString();
	}


	private static boolean isQuotedPrintable(CharSequence line)
	{
		String s = line.toString();
		int colon = s.indexOf(':');
		return (colon < 0 ? s : s.substring(0, colon)).toUpperCase(Locale.ENGLISH).contains("QUOTED-PRINTABLE");
	}


	/**
	 * Returns the next content line, or <code>null</code> at the end of the stream. Lines that are not content lines are skipped.
	 */
	public ContentLine readContentLine() throws IOException
	{
		String line;
		while ((line = readLine()) != null)
		{
			try
			{
				return ContentLine.parse(line);
			}
			catch (IllegalArgumentException e)
			{
				// not a content line, skip it
			}
		}
		return null;
	}
}
