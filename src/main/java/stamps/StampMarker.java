package stamps;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import markers.ContentMarker;
import markers.MarkedValue;


/**
 * Stamps each block with a digest of its content, leaving out the lines the {@link StampPredicate} matches, so the stamp changes only when the
 * block's content does (and not when, say, just its DTSTAMP does). The stamp is the digest in hex.
 */
public final class StampMarker extends ContentMarker<String>
{
	private final static String ALGORITHM = "MD5";

	private final StampPredicate predicate;


	/**
	 * @throws NoSuchAlgorithmException
	 *             if the digest algorithm is not available.
	 */
	public StampMarker(StampPredicate predicate) throws NoSuchAlgorithmException
	{
		MessageDigest.getInstance(ALGORITHM);
		this.predicate = predicate;
	}


	@Override
	public void mark(List<byte[]> lines, List<MarkedValue> values)
	{
		MessageDigest digest;
		try
		{
			digest = MessageDigest.getInstance(ALGORITHM);
		}
		catch (NoSuchAlgorithmException e)
		{
			// checked in the constructor
			throw new IllegalStateException(e);
		}
		for (byte[] line : lines)
		{
			if (!predicate.matches(new String(line, StandardCharsets.UTF_8)))
			{
				digest.update(line);
				digest.update((byte) '\n');
			}
		}
		StringBuilder hex = new StringBuilder(32);
		for (byte b : digest.digest())
		{
			hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		values.add(new Stamp(this, hex.toString()));
	}


	private final static class Stamp extends MarkedValue
	{
		private final StampMarker marker;

		private final String value;


		Stamp(StampMarker marker, String value)
		{
			this.marker = marker;
			this.value = value;
		}


		@Override
		public ContentMarker<?> getMarker()
		{
			return marker;
		}


		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof Stamp && ((Stamp) obj).marker == marker && ((Stamp) obj).value.equals(value);
		}


		@Override
		public int hashCode()
		{
			return value.hashCode();
		}


		@Override
		public String toString()
		{
			return value;
		}
	}
}
