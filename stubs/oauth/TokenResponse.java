// Stands in for the OAuth2 client library's access token: the access token, the refresh token and the expiry time.
package oauth;

public interface TokenResponse
{
	CharSequence accessToken();


	CharSequence refreshToken();


	Expiry expiry();


	/**
	 * A point in time.
	 */
	final class Expiry
	{
		private final long millis;


		public Expiry(long millis)
		{
			this.millis = millis;
		}


		/**
		 * Milliseconds since the epoch.
		 */
		public long millis()
		{
			return millis;
		}
	}
}
