package blocks;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import markers.ContentMarker;


/**
 * Describes the blocks a calendar feed scanner cuts out of a feed: a block starts with a line that reads like the begin text and ends with a line
 * that reads like the end text (both given with their trailing line feed). The markers added look for values in each block.
 */
public final class BlockFilter
{
	private final byte[] begin;

	private final byte[] end;

	private final List<ContentMarker<?>> markers;


	/**
	 * @param begin
	 *            The first line of a block including its line feed, e.g. <code>"BEGIN:VEVENT\n"</code>.
	 * @param end
	 *            The last line of a block including its line feed, e.g. <code>"END:VEVENT\n"</code>.
	 * @param markerCapacity
	 *            The number of markers expected.
	 */
	public BlockFilter(String begin, String end, int markerCapacity)
	{
		this.begin = withoutLineFeed(begin);
		this.end = withoutLineFeed(end);
		this.markers = new ArrayList<ContentMarker<?>>(markerCapacity);
	}


	private static byte[] withoutLineFeed(String line)
	{
		byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
		return bytes.length > 0 && bytes[bytes.length - 1] == '\n' ? Arrays.copyOf(bytes, bytes.length - 1) : bytes;
	}


	/**
	 * Adds a marker to look for values in the blocks. <code>null</code> is ignored.
	 */
	public void addMarker(ContentMarker<?> marker)
	{
		if (marker != null)
		{
			markers.add(marker);
		}
	}


	public List<ContentMarker<?>> getMarkers()
	{
		return markers;
	}


	/**
	 * Whether the given line (without its line break) starts a block.
	 */
	public boolean isBegin(byte[] line)
	{
		return Arrays.equals(begin, line);
	}


	/**
	 * Whether the given line (without its line break) ends a block.
	 */
	public boolean isEnd(byte[] line)
	{
		return Arrays.equals(end, line);
	}
}
