package ranges;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import components.ParsedComponent;


/**
 * Reads the given byte ranges of a file one after the other as one stream, with the bytes given to {@link #prepend(byte[])} before them and
 * those given to {@link #append(byte[])} behind them. The file stays open when this stream is closed.
 */
public final class RangeReader extends InputStream
{
	private final List<ParsedComponent> ranges;

	private final RandomAccessFile file;

	private final List<byte[]> head = new ArrayList<byte[]>(2);

	private final List<byte[]> tail = new ArrayList<byte[]>(2);

	/**
	 * The part being read: the heads first, then the ranges, then the tails.
	 */
	private int part = 0;

	/**
	 * The position in the current head or tail, or in the file.
	 */
	private long position = -1;


	public RangeReader(List<ParsedComponent> ranges, RandomAccessFile file)
	{
		this.ranges = ranges;
		this.file = file;
	}


	/**
	 * Adds bytes to read before everything added so far.
	 */
	public void prepend(byte[] bytes)
	{
		head.add(0, bytes);
	}


	/**
	 * Adds bytes to read after everything added so far.
	 */
	public void append(byte[] bytes)
	{
		tail.add(bytes);
	}


	@Override
	public int read() throws IOException
	{
		byte[] one = new byte[1];
		int read = read(one, 0, 1);
		return read <= 0 ? -1 : one[0] & 0xff;
	}


	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		if (length == 0)
		{
			return 0;
		}
		while (part < head.size() + ranges.size() + tail.size())
		{
			if (part < head.size() || part >= head.size() + ranges.size())
			{
				byte[] bytes = part < head.size() ? head.get(part) : tail.get(part - head.size() - ranges.size());
				if (position < 0)
				{
					position = 0;
				}
				if (position < bytes.length)
				{
					int count = (int) Math.min(length, bytes.length - position);
					System.arraycopy(bytes, (int) position, buffer, offset, count);
					position += count;
					return count;
				}
			}
			else
			{
				ParsedComponent range = ranges.get(part - head.size());
				if (position < 0)
				{
					position = range.getStart();
				}
				if (position < range.getEnd())
				{
					file.seek(position);
					int count = file.read(buffer, offset, (int) Math.min(length, range.getEnd() - position));
					if (count > 0)
					{
						position += count;
						return count;
					}
				}
			}
			// this part is done
			part++;
			position = -1;
		}
		return -1;
	}
}
