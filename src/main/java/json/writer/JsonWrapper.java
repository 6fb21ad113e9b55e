package json.writer;

import json.JsonSink;
import json.JsonValue;

/**
 * JSON value that delegates writing to another value.
 */
public abstract class JsonWrapper implements JsonValue
{

	private final JsonValue delegate;

	public JsonWrapper(final JsonValue delegate)
	{
		super();
		this.delegate = delegate;
	}

	/**
	 * Final, so the output is always exactly the delegate's; subclasses only choose the delegate.
	 */
	@Override
	public final void writeTo(final JsonSink writer) throws java.io.IOException
	{
		delegate.writeTo(writer);
	}
}
