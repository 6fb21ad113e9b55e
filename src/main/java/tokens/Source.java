package tokens;

/**
 * Bytes to scan, with a read position.
 */
public final class Source
{
	private final byte[] data;
	private int position;


	public Source(byte[] data)
	{
		this.data = data;
	}


	/**
	 * Returns the next byte (0..255) without consuming it, or -1 at the end.
	 */
	public int peek()
	{
		return position < data.length ? data[position] & 0xff : -1;
	}


	/**
	 * Returns and consumes the next byte (0..255), or -1 at the end.
	 */
	public int read()
	{
		return position < data.length ? data[position++] & 0xff : -1;
	}


	public int position()
	{
		return position;
	}


	public void seek(int position)
	{
		this.position = position;
	}
}
