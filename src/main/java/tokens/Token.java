package tokens;

import java.io.IOException;


/**
 * A piece of a {@link Source} to match at its read position.
 */
public abstract class Token
{
	protected final Source source;


	protected Token(Source source)
	{
		this.source = source;
	}


	/**
	 * Matches this token at the source's position, consuming it. Returns whether it matched; on a mismatch the position
	 * is left where it was.
	 */
	public abstract boolean scan(int maxLength);


	/**
	 * Releases what this token collected.
	 */
	public void close() throws IOException
	{
	}
}
