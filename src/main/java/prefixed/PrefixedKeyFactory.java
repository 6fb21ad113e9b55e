package prefixed;

import java.io.UnsupportedEncodingException;

import scanning.Key;
import scanning.Scanner;
import tokens.Source;
import tokens.StringToken;
import tokens.Token;

/**
 * A {@link scanning.KeyFactory} to collect characters behind a given prefix. The prefix is not part of the returned value.
 * 
 * <br/>
 * 
 * <br/>
 * <b>NOTE: this class is NOT THREAD-SAFE</b>
 * 
 * <br/>
 * <br/>
 * 
 */
public class PrefixedKeyFactory extends PrefixedScanner<String>
{

	public PrefixedKeyFactory(String buffer)
	{
		this.buffer = buffer;
	}


	@Override
	public Key<String> createKey()
	{
		return new PrefixedKey(this);
	}


	@Override
	public Scanner<String> createScanner(Source source)
	{
		try
		{
			// Each call makes a new scanner with its own tokens over the given source.
			return new PrefixedKeyScanner(buffer, source, this);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalArgumentException("Invalid encoding in prefix detected. prefix=" + buffer);
		}
	}


	@Override
	protected String readString(Token token) throws UnsupportedEncodingException
	{
		// Expects the StringToken from PrefixedKeyScanner; any other token type throws
		// ClassCastException.
		return ((StringToken) token).text();
	}


	@Override
	protected void setValue(Key<String> key, String string)
	{
		key.setValue(string);
	}


	@Override
	protected boolean isDone()
	{
		// Always false, so scan reports not done even after storing the value.
		return false;
	}

}
