package markers;

/**
 * A value a {@link ContentMarker} found in a block of a calendar feed. Two values are equal if the same marker found the same text, so blocks that
 * share a value (all instances of a recurring event share their UID) can be looked up by it. {@link #toString()} returns the text.
 */
public abstract class MarkedValue
{
	/**
	 * Returns the {@link ContentMarker} that found this value.
	 */
	public abstract ContentMarker<?> getMarker();
}
