// Stands in for the OAuth2 client library's duration type (a signed span of days and seconds), used as the default
// lifetime of an access token whose token response names none.
package durations;

import java.io.Serializable;

public final class Timeouts implements Serializable
{
	private final int sign;
	private final int days;
	private final int seconds;


	public Timeouts(int sign, int days, int seconds)
	{
		this.sign = sign;
		this.days = days;
		this.seconds = seconds;
	}


	public long toMillis()
	{
		return sign * (days * 86400000L + seconds * 1000L);
	}
}
