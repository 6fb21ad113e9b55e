// Stands in for the OAuth2 client library's parameter type: a parameter name with a converter; value(v) makes a
// parameter of this type, parse(text) reads one.
package parametertypes;

import java.io.Serializable;

public interface AttendeeWriter<T>
{
	CharSequence name();


	T parse(CharSequence text);


	Parameter value(T value);


	/**
	 * A named parameter, ready to go into a request.
	 */
	interface Parameter extends Serializable
	{
		CharSequence name();


		CharSequence text();
	}
}
