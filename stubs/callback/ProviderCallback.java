// Stand-in for the Android XML object library's parser context: a parser context that also holds the Android
// context (and a model, unused here), so builders can resolve the resource references ("@<id>", "@string/<name>") that
// XML resources hold in their attribute values.
package callback;

import android.content.Context;

import pull.ParserContext;

public class ProviderCallback extends ParserContext
{
	private final Context context;


	public ProviderCallback(Context context, Object model)
	{
		super(null, null);
		this.context = context;
	}


	/**
	 * The text of the value: a reference to a string resource ("@<id>" or "@string/<name>") is resolved, any other value is
	 * returned as it is.
	 */
	public String resolveString(String value)
	{
		if (value != null && value.length() > 1 && value.charAt(0) == '@')
		{
			int id;
			try
			{
				id = Integer.parseInt(value.substring(1));
			}
			catch (NumberFormatException e)
			{
				id = context.getResources().getIdentifier(value.substring(1), null, context.getPackageName());
			}
			if (id != 0)
			{
				return context.getString(id);
			}
		}
		return value;
	}
}
