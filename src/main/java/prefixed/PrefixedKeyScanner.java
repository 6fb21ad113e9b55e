package prefixed;

import java.io.UnsupportedEncodingException;

import scanning.Key;
import scanning.KeyFactory;
import scanning.Scanner;
import states.State;
import states.Terminal;
import tokens.PrefixToken;
import tokens.Source;
import tokens.StringToken;
import tokens.Token;

/**
 * A {@link Scanner} to collect the characters behind a given prefix
 * 
 * 
 * <br/>
 * 
 * <br/>
 * <b>NOTE: this class is NOT THREAD-SAFE</b>
 */
public class PrefixedKeyScanner extends Scanner<String>
{

	/**
	 * The expected prefix
	 */
	private final String buffer;

	/**
	 * The parent {@link PrefixedKeyFactory}
	 */
	private final PrefixedKeyFactory factory;

	/**
	 * Token to pass over the prefix itself
	 */
	private final PrefixToken prefixedScanner;

	/**
	 * Token to collect the value characters
	 */
	private final StringToken terminalScanner;

	private final String description;


	/**
	 * PrefixedKeyFactory turns the UnsupportedEncodingException thrown here into an
	 * IllegalArgumentException.
	 */
	public PrefixedKeyScanner(String buffer, Source source, PrefixedKeyFactory factory)
		throws UnsupportedEncodingException
	{
		this.buffer = buffer;
		this.factory = factory;
		this.prefixedScanner = new PrefixToken(buffer, source);
		this.terminalScanner = new StringToken(source);

		// Starting in DEFAULT makes the first nextScanner return the prefix token.
		this.state = State.DEFAULT;
		this.description = "PrefixedKeyScanner - prefix= " + buffer;
	}


	@Override
	public KeyFactory<String> getFactory()
	{
		return factory;
	}


	@Override
	protected void closeTerminal(Key<String> key, int newPos, Terminal terminal)
	{
		// The value token is closed only in END, after it was handed out; errors from close are
		// dropped.
		if (state == State.END)
		{
			try
			{
				terminalScanner.close();
			}
			catch (Exception e)
			{
				/* ignore */
			}
		}
	}


	@Override
	public Token nextScanner()
	{
		// Hands out the prefix token first (DEFAULT to START), then the value token (START to
		// END); any further call throws.
		if (state == State.DEFAULT)
		{
			state = State.START;
			return prefixedScanner;
		}
		else if (state == State.START)
		{
			state = State.END;
			return terminalScanner;
		}
		else
		{
			throw new IllegalStateException(this + " is finished. getNextScanner must not be called");
		}
	}


	@Override
	public void finish(Key<String> key)
	{
		// FINISHED ends the sequence; nextScanner throws from then on.
		state = State.FINISHED;
	}


	@Override
	public String toString()
	{
		return description;
	}

}
