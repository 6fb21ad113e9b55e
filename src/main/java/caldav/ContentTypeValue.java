package caldav;

import java.util.Locale;


/**
 * The media type of a Content-Type header value (<code>type/subtype; parameters</code>), in lower case and without its parameters.
 * {@link #mimeType} is <code>null</code> if there's no value.
 */
public final class ContentTypeValue
{
	public final String mimeType;


	public ContentTypeValue(String value)
	{
		if (value == null)
		{
			mimeType = null;
		}
		else
		{
			int semicolon = value.indexOf(';');
			mimeType = (semicolon < 0 ? value : value.substring(0, semicolon)).trim().toLowerCase(Locale.ENGLISH);
		}
	}
}
