// Stands in for the OAuth2 client library's parameter types of the authorization request; DISCOVERY_URL is the
// "scope" parameter, read as a scope.
package keys;

import converters.PromptDefaults;
import oauth.ExtendedPropertiesHolder;
import parameters.PromptValue;
import parametertypes.AttendeeWriter;

public interface OptionKeys
{
	AttendeeWriter<ExtendedPropertiesHolder> DISCOVERY_URL = new PromptValue<ExtendedPropertiesHolder>("scope", new PromptDefaults<ExtendedPropertiesHolder>()
	{
		@Override
		public ExtendedPropertiesHolder parse(CharSequence text)
		{
			return new ExtendedPropertiesHolder(text);
		}
	});
}
