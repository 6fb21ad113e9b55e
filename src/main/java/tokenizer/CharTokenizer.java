package tokenizer;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the parts of a {@link CharSequence} between the occurrences of a separator character. Empty parts are returned as well.
 */
public final class CharTokenizer implements Iterator<CharSequence>
{
	private final CharSequence value;
	private final char separator;
	private int pos = 0;


	public CharTokenizer(CharSequence value, char separator)
	{
		this.value = value;
		this.separator = separator;
	}


	@Override
	public boolean hasNext()
	{
		return pos <= value.length();
	}


	@Override
	public CharSequence next()
	{
		if (!hasNext())
		{
			throw new NoSuchElementException();
		}
		int end = pos;
		while (end < value.length() && value.charAt(end) != separator)
		{
			++end;
		}
		CharSequence result = value.subSequence(pos, end);
		pos = end + 1;
		return result;
	}


	@Override
	public void remove()
	{
		throw new UnsupportedOperationException();
	}
}
