// Stands in for the OAuth2 client library's extra authorization request parameter (e.g. prompt=login), added to the
// authorization URL as it is.
package hints;

import java.io.Serializable;

import parametertypes.AttendeeWriter;

public final class LoginHint implements Serializable
{
	private final String name;
	private final String text;


	public LoginHint(AttendeeWriter.Parameter parameter)
	{
		this.name = parameter.name().toString();
		this.text = parameter.text().toString();
	}


	public String name()
	{
		return name;
	}


	public String text()
	{
		return text;
	}
}
