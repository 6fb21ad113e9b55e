/*
 * Pairs a JSON string key with any JSON value as one object member. The convenience constructors
 * wrap plain character sequences in JsonString and chain down to the constructor that stores both
 * fields.
 */
package json.writer;

import json.JsonValue;

import lang.Pair;

/**
 * Key/value member of a JSON object.
 */
public final class JsonEntry implements Pair<JsonString, JsonValue>
{

	private final JsonString key;
	private final JsonValue value;

	/**
	 * Here the value is also wrapped, so both key and value are written as quoted, escaped
	 * strings.
	 */
	public JsonEntry(final CharSequence key, final CharSequence value)
	{
		this(key, new JsonString(value));
	}

	public JsonEntry(final CharSequence key, final JsonValue value)
	{
		this(new JsonString(key), value);
	}

	public JsonEntry(final JsonString key, final JsonValue value)
	{
		super();
		this.key = key;
		this.value = value;
	}

	@Override
	public JsonString key()
	{
		return key;
	}

	@Override
	public JsonValue value()
	{
		return value;
	}
}
