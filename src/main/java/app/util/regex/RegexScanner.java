/*
 * Drives a two-step scan of one source: a prefix token first, then a string token for the value.
 * State moves from DEFAULT to START to END on successive nextScanner calls, and to FINISHED on
 * finish. getFactory returns the owning parser, which creates keys and turns the value token into
 * a string. closeTerminal closes the value token only while the state is END.
 */
package app.util.regex;

import java.io.UnsupportedEncodingException;

import tokens.PrefixToken;
import tokens.Source;
import tokens.Token;
import tokens.StringToken;

import states.Terminal;
import states.State;

import scanning.Key;
import scanning.KeyFactory;
import scanning.Scanner;

/**
 * Scanner that reads a prefix followed by a value.
 *
 */
public class RegexScanner extends Scanner<String>
{
    private final String prefix;
    private final PrefixToken prefixScanner;
    private final StringToken valueScanner;
    private final RegexPrefixParser parser;


    public RegexScanner(String prefix, Source source, RegexPrefixParser parser) throws UnsupportedEncodingException
    {
        this.prefix = prefix;
        this.parser = parser;
        // Both tokens read from the same source. The declared UnsupportedEncodingException reaches
        // RegexPrefixParser.createScanner, which rethrows it unchecked.
        this.prefixScanner = new PrefixToken(prefix, source);
        this.valueScanner = new StringToken(source);
        // Starting in DEFAULT makes the first nextScanner call return the prefix token.
        this.state = State.DEFAULT;
    }


    @Override
    protected void closeTerminal(Key<String> token, int length, Terminal state)
    {
        // Only in END, after the value token has been handed out, is it closed. In DEFAULT, START
        // and FINISHED the call does nothing.
        if (this.state == State.END)
        {
            try
            {
                // the value has been scanned, let the value scanner finish
                valueScanner.close();
            }
            catch (Exception e)
            {
                // exceptions while finishing the value scan are ignored
            }
        }
    }


    @Override
    public KeyFactory<String> getFactory()
    {
        return parser;
    }


    @Override
    public Token nextScanner()
    {
        // The first call returns the prefix token and the second returns the value token. Any
        // later call, including one after finish, throws IllegalStateException.
        if (this.state == State.DEFAULT)
        {
            this.state = State.START;
            return prefixScanner;
        }
        else if (this.state == State.START)
        {
            this.state = State.END;
            return valueScanner;
        }
        else
        {
            throw new IllegalStateException(this + " is finished. getNextScanner must not be called");
        }
    }


    @Override
    public void finish(Key<String> token)
    {
        // After finish, nextScanner always throws and closeTerminal no longer closes the value
        // token.
        state = State.FINISHED;
    }
}
