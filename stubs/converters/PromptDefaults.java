// Stands in for the OAuth2 client library's parameter value converters (text to value); TEXT keeps the text.
package converters;

public interface PromptDefaults<T>
{
	PromptDefaults<CharSequence> TEXT = new PromptDefaults<CharSequence>()
	{
		@Override
		public CharSequence parse(CharSequence text)
		{
			return text;
		}
	};


	T parse(CharSequence text);
}
