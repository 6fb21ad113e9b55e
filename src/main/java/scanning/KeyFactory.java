package scanning;

import tokens.Source;
import tokens.Token;


/**
 * Finds values of one kind in a {@link Source}: it makes the {@link Key}s that hold them and the {@link Scanner}s that
 * walk the source token by token, and it decides after each token whether scanning goes on.
 */
public abstract class KeyFactory<T>
{
	public abstract Key<T> createKey();


	public abstract Scanner<T> createScanner(Source source);


	/**
	 * Takes the token the scanner just handed out and matched. Returns whether scanning goes on.
	 */
	protected abstract boolean scan(Key<T> key, Scanner<T> scanner, Token token, int maxLength);

}
