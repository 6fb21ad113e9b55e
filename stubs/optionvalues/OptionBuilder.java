// Stands in for the OAuth2 client library's typed parameter lookup: the value of the parameter of the given type in a
// parameter list, converted by the type (null when absent and the type has no default).
package optionvalues;

import parametertypes.AttendeeWriter;

public final class OptionBuilder<T>
{
	private final AttendeeWriter<T> type;
	private final OptionValue parameters;


	public OptionBuilder(AttendeeWriter<T> type, OptionValue parameters)
	{
		this.type = type;
		this.parameters = parameters;
	}


	public T value()
	{
		return type.parse(parameters.get(type.name()));
	}
}
