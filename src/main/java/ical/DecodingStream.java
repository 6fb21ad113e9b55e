package ical;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Hands on a calendar feed as UTF-8 without byte order mark, whatever Unicode encoding its byte order mark names (UTF-8, UTF-16LE, UTF-16BE).
 * Streams without a byte order mark are passed on unchanged (iCalendar's default charset is UTF-8).
 */
public class DecodingStream extends InputStream
{
	private final InputStream in;

	/**
	 * The reader of a UTF-16 feed, <code>null</code> if the bytes are passed on unchanged.
	 */
	private final Reader reader;

	private byte[] pending = new byte[0];

	private int pendingPos = 0;


	public DecodingStream(InputStream source) throws IOException
	{
		PushbackInputStream pushback = new PushbackInputStream(source, 3);
		byte[] bom = new byte[3];
		int read = 0;
		int n;
		while (read < 3 && (n = pushback.read(bom, read, 3 - read)) > 0)
		{
			read += n;
		}
		Charset charset = null;
		int bomLength = 0;
		if (read >= 3 && (bom[0] & 0xff) == 0xef && (bom[1] & 0xff) == 0xbb && (bom[2] & 0xff) == 0xbf)
		{
			bomLength = 3;
		}
		else if (read >= 2 && (bom[0] & 0xff) == 0xff && (bom[1] & 0xff) == 0xfe)
		{
			charset = StandardCharsets.UTF_16LE;
			bomLength = 2;
		}
		else if (read >= 2 && (bom[0] & 0xff) == 0xfe && (bom[1] & 0xff) == 0xff)
		{
			charset = StandardCharsets.UTF_16BE;
			bomLength = 2;
		}
		if (read > bomLength)
		{
			pushback.unread(bom, bomLength, read - bomLength);
		}
		this.in = pushback;
		this.reader = charset == null ? null : new InputStreamReader(pushback, charset);
	}


	@Override
	public int read() throws IOException
	{
		if (reader == null)
		{
			return in.read();
		}
		if (pendingPos >= pending.length && !fill())
		{
			return -1;
		}
		return pending[pendingPos++] & 0xff;
	}


	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		if (reader == null)
		{
			return in.read(buffer, offset, length);
		}
		if (length == 0)
		{
			return 0;
		}
		if (pendingPos >= pending.length && !fill())
		{
			return -1;
		}
		int count = Math.min(length, pending.length - pendingPos);
		System.arraycopy(pending, pendingPos, buffer, offset, count);
		pendingPos += count;
		return count;
	}


	/**
	 * Reads the next chunk of characters and encodes it to UTF-8.
	 */
	private boolean fill() throws IOException
	{
		char[] chars = new char[4097];
		int count = reader.read(chars, 0, 4096);
		if (count < 0)
		{
			return false;
		}
		// keep surrogate pairs together
		if (count > 0 && Character.isHighSurrogate(chars[count - 1]))
		{
			int next = reader.read();
			if (next >= 0)
			{
				chars[count++] = (char) next;
			}
		}
		pending = new String(chars, 0, count).getBytes(StandardCharsets.UTF_8);
		pendingPos = 0;
		return true;
	}


	@Override
	public void close() throws IOException
	{
		in.close();
	}
}
