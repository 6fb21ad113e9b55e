// Stand-in for the JSON writer library's sink that appends to a StringBuilder.
package sinks;

import json.JsonSink;

public final class StringBuilderSink implements JsonSink
{
    private final StringBuilder builder;


    public StringBuilderSink(StringBuilder builder)
    {
        this.builder = builder;
    }


    @Override
    public void append(CharSequence text)
    {
        builder.append(text);
    }
}
