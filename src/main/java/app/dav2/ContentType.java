package app.dav2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;


/**
 * A parsed Content-Type header value: <code>type/subtype; name=value; ...</code> (RFC 2045). {@link #type} is the media type in lower
 * case.
 */
public final class ContentType
{
	/**
	 * A parameter of a content type.
	 */
	public static final class Parameter
	{
		public final String name;
		public final String value;


		Parameter(String name, String value)
		{
			this.name = name;
			this.value = value;
		}
	}

	public final String type;
	private final List<Parameter> parameters = new ArrayList<Parameter>(4);


	/**
	 * @throws IllegalArgumentException
	 *         if the value is no valid content type.
	 */
	public ContentType(String value)
	{
		if (value == null)
		{
			throw new IllegalArgumentException("no content type");
		}
		String[] parts = value.split(";");
		String mediaType = parts[0].trim().toLowerCase(Locale.ENGLISH);
		int slash = mediaType.indexOf('/');
		if (slash <= 0 || slash == mediaType.length() - 1 || mediaType.indexOf('/', slash + 1) >= 0)
		{
			throw new IllegalArgumentException("invalid content type " + value);
		}
		this.type = mediaType;
		for (int i = 1; i < parts.length; ++i)
		{
			String part = parts[i].trim();
			if (part.length() == 0)
			{
				continue;
			}
			int eq = part.indexOf('=');
			if (eq <= 0)
			{
				throw new IllegalArgumentException("invalid content type parameter " + part);
			}
			String name = part.substring(0, eq).trim().toLowerCase(Locale.ENGLISH);
			String paramValue = part.substring(eq + 1).trim();
			if (paramValue.length() >= 2 && paramValue.startsWith("\"") && paramValue.endsWith("\""))
			{
				paramValue = paramValue.substring(1, paramValue.length() - 1);
			}
			parameters.add(new Parameter(name, paramValue));
		}
	}


	/**
	 * @return The parameter of the given name (case-insensitive) or <code>null</code>.
	 */
	public Parameter getParameter(String name)
	{
		for (Parameter parameter : parameters)
		{
			if (parameter.name.equalsIgnoreCase(name))
			{
				return parameter;
			}
		}
		return null;
	}
}
