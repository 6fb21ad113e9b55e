/*
 * Extracts a value from text that follows a prefix. createScanner builds a RegexScanner that reads
 * the prefix and then the value token. readString then applies the compiled pattern to that
 * token's text and returns the first capture group. createKey hands out RegexToken keys, and
 * setValue stores the extracted text in them.
 */
package app.util.regex;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tokens.Source;
import tokens.Token;
import tokens.StringToken;

import prefixed.PrefixedScanner;

import scanning.Key;
import scanning.Scanner;

/**
 * {@link RegexPrefixParser} looks for a prefixed string value and returns the first group of the given pattern found in it.
 *
 */
public final class RegexPrefixParser extends PrefixedScanner<String>
{

    private final String prefix;
    private final String pattern;
    private final Pattern regex;

    /**
     * Creates a new {@link RegexPrefixParser}.
     */
    public RegexPrefixParser(String prefix, String pattern)
    {
        this.prefix = prefix;
        this.pattern = pattern;
        // Compiled once per parser. An invalid pattern throws PatternSyntaxException from the
        // constructor.
        this.regex = Pattern.compile(this.pattern);
    }

    @Override
    protected String readString(Token scanner) throws UnsupportedEncodingException
    {
        // The cast expects a StringToken, such as the value token from RegexScanner. Any other
        // token type throws ClassCastException.
        String text = ((StringToken) scanner).text();
        Matcher matches = regex.matcher(text);
        // find searches anywhere in the text rather than matching the whole of it. The pattern
        // needs at least one group for group(1). For example, id=(\d+) on "x id=42" gives "42".
        // With no match, the result is the empty string.
        if (matches.find())
            return matches.group(1);
        return "";
    }

    @Override
    protected boolean isDone()
    {
        return false;
    }

    @Override
    protected void setValue(Key<String> token, String value)
    {
        token.setValue(value);
    }

    @Override
    public Key<String> createKey()
    {
        // Each call returns a new key bound to this parser.
        return new RegexToken(this);
    }

    @Override
    public Scanner<String> createScanner(Source source)
    {
        try
        {
            return new RegexScanner(prefix, source, this);
        }
        catch (UnsupportedEncodingException e)
        {
            // The checked encoding exception from the scanner constructor is rethrown unchecked,
            // with the prefix in the message.
            throw new IllegalArgumentException("Invalid encoding in prefix detected. prefix=" + prefix);
        }
    }
}
