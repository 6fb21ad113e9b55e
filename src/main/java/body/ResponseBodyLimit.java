package body;

/**
 * A request body with the largest response the request may receive, in bytes.
 */
public final class ResponseBodyLimit<B>
{
	private final B body;
	private final int limit;


	public ResponseBodyLimit(B body, int limit)
	{
		this.body = body;
		this.limit = limit;
	}


	public B getBody()
	{
		return body;
	}


	public int getLimit()
	{
		return limit;
	}
}
