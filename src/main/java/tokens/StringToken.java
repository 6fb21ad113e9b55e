package tokens;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;


/**
 * Collects the bytes up to the end of the line (or of the source, or maxLength bytes) and returns them as UTF-8 text.
 */
public final class StringToken extends Token
{
	private final ByteArrayOutputStream collected = new ByteArrayOutputStream();


	public StringToken(Source source)
	{
		super(source);
	}


	@Override
	public boolean scan(int maxLength)
	{
		int c;
		while ((maxLength <= 0 || collected.size() < maxLength) && (c = source.peek()) >= 0 && c != '\r' && c != '\n')
		{
			collected.write(source.read());
		}
		return true;
	}


	public String text() throws UnsupportedEncodingException
	{
		return collected.toString("UTF-8");
	}


	@Override
	public void close()
	{
		collected.reset();
	}
}
