package app.util.regex;

import java.io.UnsupportedEncodingException;

import input.PrefixScanner;
import input.Source;
import input.SubScanner;
import input.ValueScanner;

import scan.MatchState;
import scan.ScanState;

import token.Token;
import token.TokenParser;
import token.TokenScanner;

/**
 * Scanner that reads a prefix followed by a value.
 *
 */
public class RegexScanner extends TokenScanner<String>
{
    private final String prefix;
    private final PrefixScanner prefixScanner;
    private final ValueScanner valueScanner;
    private final RegexPrefixParser parser;


    public RegexScanner(String prefix, Source source, RegexPrefixParser parser) throws UnsupportedEncodingException
    {
        // Prefix and value are read from the same source, the prefix first. PrefixScanner's
        // UnsupportedEncodingException is passed on to the caller.
        this.prefix = prefix;
        this.parser = parser;
        this.prefixScanner = new PrefixScanner(prefix, source);
        this.valueScanner = new ValueScanner(source);
        this.state = ScanState.DEFAULT;
    }


    @Override
    public void finishMatch(Token<String> token, int length, MatchState state)
    {
        // The value scanner is finished only once it has been handed out (state END). Failures
        // there are swallowed so the match still completes.
        if (this.state == ScanState.END)
        {
            try
            {
                // the value has been scanned, let the value scanner finish
                valueScanner.finish();
            }
            catch (Exception e)
            {
                // exceptions while finishing the value scan are ignored
            }
        }
    }


    @Override
    public TokenParser<String> parser()
    {
        return parser;
    }


    @Override
    public SubScanner getNextScanner()
    {
        // States advance DEFAULT, START, END. The first call returns the prefix scanner, the
        // second the value scanner, and any later call throws.
        if (this.state == ScanState.DEFAULT)
        {
            this.state = ScanState.START;
            return prefixScanner;
        }
        else if (this.state == ScanState.START)
        {
            this.state = ScanState.END;
            return valueScanner;
        }
        else
        {
            throw new IllegalStateException(this + " is finished. getNextScanner must not be called");
        }
    }


    @Override
    public void finish(Token<String> token)
    {
        // After this, getNextScanner always throws and finishMatch does nothing.
        state = ScanState.FINISHED;
    }
}
