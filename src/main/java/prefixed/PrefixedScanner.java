package prefixed;

import java.io.UnsupportedEncodingException;

import scanning.Key;
import scanning.KeyFactory;
import scanning.Scanner;
import states.State;
import tokens.Token;

/**
 * Abstract {@link KeyFactory} that expects a prefix before the actual value. The prefix is not
 * part of the returned value.
 * 
 * <br/>
 * 
 * <br/>
 * <b>NOTE: this class is NOT THREAD-SAFE</b>
 * 
 */
public abstract class PrefixedScanner<T> extends KeyFactory<T>
{

	/**
	 * The expected prefix
	 */
	protected String buffer;


	/**
	 * END means the value token was handed out: its text is stored in the key and the scanner is
	 * finished.
	 */
	@Override
	protected boolean scan(Key<T> key, Scanner<T> scanner, Token token, int maxLength)
	{
		State state = scanner.state();
		if (state == State.END)
		{
			try
			{
				// If readString throws, the key is not updated and the scanner not finished;
				// isDone still decides the result.
				setValue(key, readString(token));
				scanner.finish(key);
			}
			catch (UnsupportedEncodingException e)
			{
			}

			return isDone();
		}
		else if (state == State.DEFAULT || state == State.START)
		{
			// Prefix not yet passed: keep scanning.
			return true;
		}
		else
		{
			throw new IllegalArgumentException("Unknown scanner. Scanner=" + token);
		}
	}


	protected abstract String readString(Token token) throws UnsupportedEncodingException;


	protected abstract void setValue(Key<T> key, String string);


	protected abstract boolean isDone();

}
