package app.codec.output;

import serializer.SerializerException;

/**
 * A value can't be written by its codec.
 */
public class CodecException extends SerializerException
{
	public CodecException(String message)
	{
		super(message);
	}


	public CodecException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
