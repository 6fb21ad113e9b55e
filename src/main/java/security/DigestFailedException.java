package security;

/**
 * A message digest could not be computed (e.g. the algorithm is not available).
 */
public class DigestFailedException extends RuntimeException
{
	public DigestFailedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
