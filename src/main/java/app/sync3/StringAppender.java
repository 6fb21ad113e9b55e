/*
 * Stateless Accumulator that appends each CharSequence to the given StringBuilder and returns it;
 * PermissionAdapter uses the shared INSTANCE to join group labels.
 */
package app.sync3;

import functions.Accumulator;

/**
 * Appends each value to a {@link StringBuilder}.
 */
public final class StringAppender implements Accumulator<StringBuilder, CharSequence>
{
    public final static StringAppender INSTANCE = new StringAppender();

    private StringAppender()
    {
    }

    @Override
    public final StringBuilder apply(StringBuilder b, CharSequence value)
    {
        return b.append(value);
    }
}
