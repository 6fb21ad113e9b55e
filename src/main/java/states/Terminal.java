package states;

/**
 * How a token scan ended.
 */
public enum Terminal
{
	MATCH, MISMATCH
}
