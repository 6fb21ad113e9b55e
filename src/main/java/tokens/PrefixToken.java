/*
 * Matches the UTF-8 bytes of a fixed text at the source's read position, one byte at a time.
 */
package tokens;

import java.io.UnsupportedEncodingException;


/**
 * Matches a fixed prefix (UTF-8).
 */
public final class PrefixToken extends Token
{
	private final byte[] prefix;


	public PrefixToken(String prefix, Source source) throws UnsupportedEncodingException
	{
		super(source);
		this.prefix = prefix.getBytes("UTF-8");
	}


	@Override
	public boolean scan(int maxLength)
	{
		int start = source.position();
		for (byte b : prefix)
		{
			// Bytes are compared unsigned as read returns them; a mismatch or the end (-1)
			// restores the start position.
			if (source.read() != (b & 0xff))
			{
				source.seek(start);
				return false;
			}
		}
		return true;
	}
}
