package app.contact.types;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static util.StringSets.normalize;
import static util.StringSets.setOf;

/**
 * Converts between the TYPE values and the X-ABLABEL labels of a vCard postal address and the type ids of the contacts provider (0 custom, 1 home, 2 work, 3
 * other).
 */
public class PostalLabels implements TypeCodec
{
	private final static Map<Set<String>, Integer> idBySet = new HashMap<Set<String>, Integer>();
	private final static Map<Integer, String> labelById = new HashMap<Integer, String>();
	private final static Set<String> knownTypes = setOf("HOME", "WORK", "PREF", "OTHER", "DOM", "INTL", "POSTAL", "PARCEL");

	static
	{
		idBySet.put(setOf("HOME"), 1);
		idBySet.put(setOf("WORK"), 2);
		idBySet.put(setOf("OTHER"), 3);

		labelById.put(1, "Home");
		labelById.put(2, "Work");
		labelById.put(3, "Other");

	}

	/**
	 * Strips the "_$!<" and ">!$_" markers around a label, if both are present.
	 */
	private static String unwrap(String label)
	{
		return label != null && label.startsWith("_$!<") && label.endsWith(">!$_") ? label.substring(4, label.length() - 4) : label;
	}

	/**
	 * The X-ABLABEL value to write for the given type id and custom label, or {@code null} if the TYPE parameter says it all.
	 */
	public static String getLabel(int type, String label)
	{
		if (type == 0)
		{
			return label;
		}
		// "other" has no TYPE value of its own in most clients
		return type == 3 ? "_$!<Other>!$_" : null;
	}

	/**
	 * The type id of the given X-ABLABEL value, 0 (custom) if it is none of the known ones.
	 */
	public static int getTypeCode(String label)
	{
		String name = unwrap(label);
		if (name == null)
		{
			return 0;
		}
		for (Map.Entry<Integer, String> entry : labelById.entrySet())
		{
			if (entry.getValue().equalsIgnoreCase(name))
			{
				return entry.getKey();
			}
		}
		return 0;
	}

	/**
	 * The custom label text of the given X-ABLABEL value.
	 */
	public static String getCustomLabel(String label)
	{
		return unwrap(label);
	}

	@Override
	public boolean isKnown(String label)
	{
		return label != null && knownTypes.contains(label.toUpperCase(Locale.ENGLISH));
	}

	@Override
	public Integer toId(Set<String> labels)
	{
		if (labels == null)
		{
			return 3;
		}
		Set<String> types = normalize(labels);
		types.remove("PREF");
		types.remove("PARCEL");
		Integer id = idBySet.get(types);
		return id == null ? 3 : id;
	}

	@Override
	public Set<String> toSet(Integer id)
	{
		Set<String> result = new HashSet<String>();
		if (id != null && (id == 1 || id == 2))
		{
			result.add(id == 1 ? "HOME" : "WORK");
		}

		return result;
	}
}
