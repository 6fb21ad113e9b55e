package scanner;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import blocks.BlockFilter;

import components.ParsedComponent;

import markers.ContentMarker;
import markers.MarkedValue;


/**
 * Reads a calendar feed to its end and cuts it into the blocks the added {@link BlockFilter}s describe, without parsing it. Lines end with a line
 * feed; the offsets of the blocks count the bytes read from the stream, so they can be used to read the blocks again from a copy of the stream.
 */
public final class CalendarScanner
{
	private final InputStream in;

	private final List<BlockFilter> blocks = new ArrayList<BlockFilter>(4);


	public CalendarScanner(InputStream in)
	{
		this.in = in;
	}


	public void addBlock(BlockFilter block)
	{
		blocks.add(block);
	}


	/**
	 * Reads the whole stream.
	 * 
	 * @return The blocks found and their values.
	 */
	public ParseResult parse() throws IOException
	{
		ParseResult result = new ParseResult();
		byte[] buffer = new byte[8192];
		byte[] line = new byte[256];
		int lineLength = 0;
		long lineStart = 0;
		long position = 0;

		// the block being read and its lines, null outside of a block
		BlockFilter current = null;
		long currentStart = 0;
		List<byte[]> currentLines = null;

		int read;
		while ((read = in.read(buffer)) >= 0)
		{
			for (int i = 0; i < read; i++)
			{
				byte b = buffer[i];
				position++;
				if (b != '\n')
				{
					if (lineLength == line.length)
					{
						line = Arrays.copyOf(line, line.length * 2);
					}
					line[lineLength++] = b;
					continue;
				}

				byte[] text = Arrays.copyOf(line, lineLength);
				if (current == null)
				{
					for (BlockFilter block : blocks)
					{
						if (block.isBegin(text))
						{
							current = block;
							currentStart = lineStart;
							currentLines = new ArrayList<byte[]>(32);
							break;
						}
					}
				}
				if (current != null)
				{
					currentLines.add(text);
					if (current.isEnd(text))
					{
						List<MarkedValue> values = new ArrayList<MarkedValue>(4);
						for (ContentMarker<?> marker : current.getMarkers())
						{
							marker.mark(currentLines, values);
						}
						result.add(new ParsedComponent(currentStart, position, values));
						current = null;
						currentLines = null;
					}
				}
				lineLength = 0;
				lineStart = position;
			}
		}
		return result;
	}
}
