package core;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import exceptions.InvalidPropertyException;
import exceptions.InvalidValueException;
import exceptions.PropertyNotFoundException;

import mime.ParamResolver;

import util.EncodingException;
import util.ValueFormatException;

/**
 * One content line of an iCalendar (RFC 5545) or vCard (RFC 2426, RFC 6350) document: an optional group, the property name, its parameters and the
 * value. The value is kept as it is written in the document (still escaped); the entity classes escape and unescape it.
 * <p>
 * Parameters without a name (vCard 2.1 style, like <code>TEL;HOME;VOICE:...</code>) are kept until a {@link ParamResolver} is set, which names them.
 */
public class ContentLine
{
	private final String group;

	private final String name;

	/**
	 * Named parameters (upper case names) with their values in order.
	 */
	private final Map<String, Set<String>> params = new LinkedHashMap<String, Set<String>>();

	/**
	 * Parameter values without a name.
	 */
	private final List<String> bareParams = new ArrayList<String>();

	private String value = "";

	private ParamResolver resolver;


	public ContentLine(String group, String name)
	{
		this.group = group == null || group.length() == 0 ? null : group;
		this.name = name == null ? null : name.toUpperCase(Locale.ENGLISH);
	}


	/**
	 * Parses an unfolded content line like <code>item1.EMAIL;TYPE=INTERNET,HOME:me@example.com</code>.
	 * 
	 * @throws IllegalArgumentException
	 *             if the line has no ':' after the name.
	 */
	public static ContentLine parse(String text)
	{
		int len = text.length();
		int i = 0;
		// name (with group) up to the first ';' or ':'
		while (i < len && text.charAt(i) != ';' && text.charAt(i) != ':')
		{
			++i;
		}
		if (i >= len)
		{
			throw new IllegalArgumentException("not a content line: '" + text + "'");
		}
		String fullName = text.substring(0, i).trim();
		String group = null;
		int dot = fullName.lastIndexOf('.');
		if (dot > 0)
		{
			group = fullName.substring(0, dot);
			fullName = fullName.substring(dot + 1);
		}
		ContentLine line = new ContentLine(group, fullName);

		while (i < len && text.charAt(i) == ';')
		{
			++i;
			// parameter name
			int start = i;
			while (i < len && text.charAt(i) != '=' && text.charAt(i) != ';' && text.charAt(i) != ':')
			{
				++i;
			}
			String paramName = text.substring(start, i).trim();
			if (i < len && text.charAt(i) == '=')
			{
				++i;
				// one or more values, separated by ',' and optionally quoted
				Set<String> values = line.valuesFor(paramName);
				while (true)
				{
					StringBuilder v = new StringBuilder();
					if (i < len && text.charAt(i) == '"')
					{
						++i;
						while (i < len && text.charAt(i) != '"')
						{
							v.append(text.charAt(i++));
						}
						++i; // closing quote
					}
					while (i < len && text.charAt(i) != ',' && text.charAt(i) != ';' && text.charAt(i) != ':')
					{
						v.append(text.charAt(i++));
					}
					values.add(v.toString());
					if (i < len && text.charAt(i) == ',')
					{
						++i;
						continue;
					}
					break;
				}
			}
			else if (paramName.length() > 0)
			{
				line.bareParams.add(paramName);
			}
		}
		line.value = i < len ? text.substring(i + 1) : "";
		return line;
	}


	private Set<String> valuesFor(String paramName)
	{
		String key = paramName.toUpperCase(Locale.ENGLISH);
		Set<String> values = params.get(key);
		if (values == null)
		{
			values = new LinkedHashSet<String>();
			params.put(key, values);
		}
		return values;
	}


	public String getGroup()
	{
		return group;
	}


	public String getName()
	{
		return name;
	}


	public String getValue()
	{
		return value;
	}


	public void setValue(String value)
	{
		this.value = value == null ? "" : value;
	}


	/**
	 * Returns the value as it was read, before any decoding of the text.
	 */
	public String getRawValue()
	{
		return value;
	}


	/**
	 * Returns the binary value of a base64 encoded line (<code>ENCODING=b</code> or <code>BASE64</code>) or of a <code>data:</code> URI, or
	 * <code>null</code> if the value is neither.
	 */
	public byte[] getBinaryValue()
	{
		try
		{
			if (value.regionMatches(true, 0, "data:", 0, 5))
			{
				int comma = value.indexOf(',');
				if (comma < 0)
				{
					return null;
				}
				String meta = value.substring(5, comma).toLowerCase(Locale.ENGLISH);
				String data = value.substring(comma + 1);
				if (meta.endsWith(";base64"))
				{
					return Base64.decode(data, Base64.DEFAULT);
				}
				return data.getBytes("UTF-8");
			}
			String encoding = getParam("ENCODING");
			if (encoding == null ? !hasParameterValue("VALUE", "BINARY") : !"b".equalsIgnoreCase(encoding) && !"BASE64".equalsIgnoreCase(encoding))
			{
				return null;
			}
			return Base64.decode(value, Base64.DEFAULT);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
		catch (UnsupportedEncodingException e)
		{
			return null;
		}
	}


	/**
	 * Stores the given bytes base64 encoded and sets <code>ENCODING=b</code>.
	 */
	public void setBinaryValue(byte[] data)
	{
		value = data == null ? "" : Base64.encodeToString(data, Base64.NO_WRAP);
		Set<String> encoding = valuesFor("ENCODING");
		encoding.clear();
		encoding.add("b");
	}


	/**
	 * Sets the {@link ParamResolver} that names the parameters without a name. Values it can't name become <code>TYPE</code> values.
	 */
	public void setParamResolver(ParamResolver resolver)
	{
		this.resolver = resolver;
		Iterator<String> it = bareParams.iterator();
		while (it.hasNext())
		{
			String bare = it.next();
			String paramName = resolver == null ? null : resolver.resolveParamName(bare);
			valuesFor(paramName == null ? "TYPE" : paramName).add(bare);
			it.remove();
		}
	}


	/**
	 * Returns the first value of the given parameter or <code>null</code>.
	 */
	public String getParam(String paramName)
	{
		Set<String> values = params.get(paramName.toUpperCase(Locale.ENGLISH));
		return values == null || values.isEmpty() ? null : values.iterator().next();
	}


	/**
	 * Returns all values of the given parameter, an empty set if there are none.
	 */
	public Set<String> getParams(String paramName)
	{
		Set<String> values = params.get(paramName.toUpperCase(Locale.ENGLISH));
		return values == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(values);
	}


	public boolean hasParam(String paramName)
	{
		Set<String> values = params.get(paramName.toUpperCase(Locale.ENGLISH));
		return values != null && !values.isEmpty();
	}


	/**
	 * Whether the parameter has the given value (compared ignoring case).
	 */
	public boolean hasParameterValue(String paramName, String paramValue)
	{
		Set<String> values = params.get(paramName.toUpperCase(Locale.ENGLISH));
		if (values != null)
		{
			for (String v : values)
			{
				if (v.equalsIgnoreCase(paramValue))
				{
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Replaces all values of the parameter by the given one.
	 */
	public void setParam(String paramName, String paramValue) throws PropertyNotFoundException
	{
		checkParamName(paramName);
		Set<String> values = valuesFor(paramName);
		values.clear();
		values.add(paramValue == null ? "" : paramValue);
	}


	/**
	 * Replaces all values of the parameter by the given ones. An empty collection removes the parameter.
	 */
	public void setParams(String paramName, Collection<String> paramValues) throws PropertyNotFoundException
	{
		checkParamName(paramName);
		if (paramValues == null || paramValues.isEmpty())
		{
			removeParam(paramName);
			return;
		}
		Set<String> values = valuesFor(paramName);
		values.clear();
		values.addAll(paramValues);
	}


	/**
	 * Adds a value to the parameter, keeping the values it has.
	 */
	public void addParam(String paramName, String paramValue) throws PropertyNotFoundException
	{
		checkParamName(paramName);
		valuesFor(paramName).add(paramValue == null ? "" : paramValue);
	}


	public void removeParam(String paramName)
	{
		params.remove(paramName.toUpperCase(Locale.ENGLISH));
	}


	private static void checkParamName(String paramName) throws PropertyNotFoundException
	{
		if (paramName == null || paramName.length() == 0)
		{
			throw new PropertyNotFoundException("missing parameter name");
		}
	}


	/**
	 * Checks the value: it must be present and must not hold control characters other than HTAB (RFC 5545, section 3.1).
	 */
	public void validate() throws InvalidValueException, ValueFormatException
	{
		if (value == null)
		{
			throw new InvalidValueException("missing value in " + name);
		}
		for (int i = 0, len = value.length(); i < len; ++i)
		{
			char c = value.charAt(i);
			if (c < 0x20 && c != '\t' || c == 0x7f)
			{
				throw new ValueFormatException("invalid control character in value of " + name);
			}
		}
	}


	/**
	 * Decodes a <code>QUOTED-PRINTABLE</code> value (vCard 2.1) in its <code>CHARSET</code>, and removes both parameters. Base64 values (
	 * <code>ENCODING=b</code>, <code>BASE64</code>) stay encoded, see {@link #getBinaryValue()}.
	 */
	public void decode() throws InvalidPropertyException, EncodingException
	{
		String encoding = getParam("ENCODING");
		if (encoding == null)
		{
			return;
		}
		if ("b".equalsIgnoreCase(encoding) || "BASE64".equalsIgnoreCase(encoding))
		{
			return;
		}
		if ("8BIT".equalsIgnoreCase(encoding) || "7BIT".equalsIgnoreCase(encoding))
		{
			removeParam("ENCODING");
			return;
		}
		if (!"QUOTED-PRINTABLE".equalsIgnoreCase(encoding))
		{
			throw new EncodingException("unsupported encoding " + encoding + " in " + name);
		}
		String charset = getParam("CHARSET");
		ByteArrayOutputStream out = new ByteArrayOutputStream(value.length());
		for (int i = 0, len = value.length(); i < len; ++i)
		{
			char c = value.charAt(i);
			if (c == '=')
			{
				if (i + 1 >= len)
				{
					// soft line break at the end
					break;
				}
				if (i + 2 >= len)
				{
					throw new InvalidPropertyException("truncated quoted-printable value in " + name);
				}
				int hi = Character.digit(value.charAt(i + 1), 16);
				int lo = Character.digit(value.charAt(i + 2), 16);
				if (hi < 0 || lo < 0)
				{
					throw new InvalidPropertyException("invalid quoted-printable value in " + name);
				}
				out.write(hi * 16 + lo);
				i += 2;
			}
			else
			{
				out.write(c);
			}
		}
		try
		{
			// keep the value on one line: decoded line breaks are stored as escaped newlines
			value = new String(out.toByteArray(), charset == null ? "UTF-8" : charset).replace("\r\n", "\\n").replace("\n", "\\n");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new EncodingException("unsupported charset " + charset + " in " + name, e);
		}
		removeParam("ENCODING");
		removeParam("CHARSET");
	}


	/**
	 * Returns the (unfolded) text of this line.
	 */
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder(64 + value.length());
		if (group != null)
		{
			result.append(group).append('.');
		}
		result.append(name);
		for (String bare : bareParams)
		{
			result.append(';').append(bare);
		}
		for (Map.Entry<String, Set<String>> param : params.entrySet())
		{
			if (param.getValue().isEmpty())
			{
				continue;
			}
			result.append(';').append(param.getKey()).append('=');
			boolean first = true;
			for (String v : param.getValue())
			{
				if (!first)
				{
					result.append(',');
				}
				first = false;
				if (v.indexOf(':') >= 0 || v.indexOf(';') >= 0 || v.indexOf(',') >= 0)
				{
					result.append('"').append(v.replace("\"", "")).append('"');
				}
				else
				{
					result.append(v);
				}
			}
		}
		result.append(':').append(value);
		return result.toString();
	}
}
