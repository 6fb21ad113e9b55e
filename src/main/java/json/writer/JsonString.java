/*
 * Writes text as a quoted JSON string. Runs of ordinary characters are copied with one subSequence
 * call each, and only characters below 0x20, slash, double quote and backslash are escaped. Empty
 * text writes just two quotes.
 */
package json.writer;

import json.JsonSink;
import json.JsonValue;

import text.HexText;

/**
 * JSON string; escapes control characters, quotes, slashes and backslashes.
 */
public final class JsonString implements JsonValue
{

    private final CharSequence text;

    public JsonString(final CharSequence text)
    {
        super();
        this.text = text;
    }

    @Override
    public void writeTo(final JsonSink writer)
    {
        writer.append("\""); //$NON-NLS-1$
        // previous marks the start of the pending unescaped run, and current equals length once
        // the loop ends.
        int previous = 0;
        final int length = text.length();
        int current = 0;

        for (; current < length; ++current)
        {
            final char character = text.charAt(current);
            boolean escape = false;

            if (character < 0x20)
            {
                escape = true;
            } else if (character == 0x2F) // '/'
            {
                escape = true;
            } else if (character == 0x22) // '"'
            {
                escape = true;
            } else if (character == 0x5C) // '\'
            {
                escape = true;
            }

            if (escape)
            {
                // Flush the run that comes before the escaped character. The run is skipped when
                // two escapes are adjacent, so no empty subsequence is appended.
                if (previous != current)
                {
                    writer.append(text.subSequence(previous, current));
                }
                if (character < 0x20)
                {
                    if (character == 0x0A)
                    {
                        writer.append("\\n"); //$NON-NLS-1$
                    } else if (character == 0x0D)
                    {
                        writer.append("\\r"); //$NON-NLS-1$
                    } else if (character == 0x09)
                    {
                        writer.append("\\t"); //$NON-NLS-1$
                    } else
                    {
                        writer.append("\\u00"); //$NON-NLS-1$
                        writer.append(new HexText(new byte[] { (byte) character }));
                    }
                } else
                {
                    // Slash, quote and backslash get a backslash prefix, so a/b is written as
                    // a\/b.
                    writer.append("\\"); //$NON-NLS-1$
                    writer.append(new String(new char[] { character }));
                }
                // Move past the escaped character so the next run does not copy it again.
                previous = current + 1;
            }
        }
        // Write the tail after the last escape. For "ab" with no escapes, previous stays 0 and
        // current is 2, so the whole text is copied here.
        if (previous != current)
        {
            writer.append(text.subSequence(previous, current));
        }
        writer.append("\""); //$NON-NLS-1$
    }
}
