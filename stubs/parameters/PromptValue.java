// Stands in for the OAuth2 client library's basic parameter type: the given name and converter.
package parameters;

import converters.PromptDefaults;
import parametertypes.AttendeeWriter;

public final class PromptValue<T> implements AttendeeWriter<T>
{
	private final String name;
	private final PromptDefaults<T> converter;


	public PromptValue(String name, PromptDefaults<T> converter)
	{
		this.name = name;
		this.converter = converter;
	}


	@Override
	public CharSequence name()
	{
		return name;
	}


	@Override
	public T parse(CharSequence text)
	{
		return converter.parse(text);
	}


	@Override
	public Parameter value(T value)
	{
		final String text = String.valueOf(value);
		return new Parameter()
		{
			@Override
			public CharSequence name()
			{
				return name;
			}


			@Override
			public CharSequence text()
			{
				return text;
			}
		};
	}
}
