package components;

import java.util.List;

import markers.MarkedValue;


/**
 * A block of a calendar feed (for instance one VEVENT) as a scanner found it: where it starts and ends in the scanned bytes and the values the
 * block's markers found in it.
 */
public final class ParsedComponent
{
	private final long start;

	private final long end;

	private final List<MarkedValue> values;


	/**
	 * @param start
	 *            The offset of the first byte of the block.
	 * @param end
	 *            The offset behind the last byte of the block.
	 * @param values
	 *            The values found in the block.
	 */
	public ParsedComponent(long start, long end, List<MarkedValue> values)
	{
		this.start = start;
		this.end = end;
		this.values = values;
	}


	public long getStart()
	{
		return start;
	}


	public long getEnd()
	{
		return end;
	}


	public List<MarkedValue> getValues()
	{
		return values;
	}
}
