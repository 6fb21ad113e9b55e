package app.contact.types;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static util.StringSets.normalize;
import static util.StringSets.setOf;

/**
 * Converts between the vCard forms of an instant messaging handle (IMPP with X-SERVICE-TYPE, or the X-AIM, X-JABBER, ... properties) and the
 * protocol ids of the contacts provider (-1 custom, 0 AIM, 1 MSN, 2 Yahoo, 3 Skype, 4 QQ, 5 Google Talk, 6 ICQ, 7 Jabber, 8 NetMeeting), and the TYPE
 * values and type ids (1 home, 2 work, 3 other).
 */
public class ImLabels implements TypeCodec
{
	/**
	 * Property names by protocol id.
	 */
	private final static Map<Integer, String> propertyById = new HashMap<Integer, String>();

	/**
	 * X-SERVICE-TYPE values by protocol id.
	 */
	private final static Map<Integer, String> serviceById = new HashMap<Integer, String>();

	/**
	 * IMPP URI schemes by (lower case) service name.
	 */
	private final static Map<String, String> schemeByService = new HashMap<String, String>();

	/**
	 * Property names that carry a handle, other than IMPP.
	 */
	private final static Set<String> knownProtocols = setOf("X-AIM", "X-GADUGADU", "X-GROUPWISE", "X-ICQ", "X-JABBER", "X-MSN", "X-SKYPE",
		"X-SKYPE-USERNAME", "X-TWITTER", "X-QQ", "X-YAHOO", "X-GOOGLE-TALK");

	private final static Set<String> knownTypes = setOf("HOME", "WORK", "OTHER", "PREF");

	static
	{
		propertyById.put(0, "X-AIM");
		propertyById.put(1, "X-MSN");
		propertyById.put(2, "X-YAHOO");
		propertyById.put(3, "X-SKYPE");
		propertyById.put(4, "X-QQ");
		propertyById.put(5, "X-GOOGLE-TALK");
		propertyById.put(6, "X-ICQ");
		propertyById.put(7, "X-JABBER");

		serviceById.put(0, "AIM");
		serviceById.put(1, "MSN");
		serviceById.put(2, "Yahoo");
		serviceById.put(3, "Skype");
		serviceById.put(4, "QQ");
		serviceById.put(5, "GoogleTalk");
		serviceById.put(6, "ICQ");
		serviceById.put(7, "Jabber");
		serviceById.put(8, "NetMeeting");

		schemeByService.put("aim", "aim:");
		schemeByService.put("msn", "msnim:");
		schemeByService.put("yahoo", "ymsgr:");
		schemeByService.put("skype", "skype:");
		schemeByService.put("qq", "x-apple:");
		schemeByService.put("googletalk", "xmpp:");
		schemeByService.put("icq", "aim:");
		schemeByService.put("jabber", "xmpp:");
		schemeByService.put("facebook", "xmpp:");
		schemeByService.put("gadugadu", "x-apple:");
	}


	/**
	 * The protocol id of a handle, from its IMPP scheme and X-SERVICE-TYPE, or from the name of the property that holds it.
	 */
	public static int getProtocolCode(String scheme, String serviceType, String propertyName)
	{
		if (propertyName != null)
		{
			String name = propertyName.toUpperCase(Locale.ENGLISH);
			if ("X-SKYPE-USERNAME".equals(name))
			{
				return 3;
			}
			for (Map.Entry<Integer, String> entry : propertyById.entrySet())
			{
				if (entry.getValue().equals(name))
				{
					return entry.getKey();
				}
			}
			return -1;
		}
		if (serviceType != null)
		{
			for (Map.Entry<Integer, String> entry : serviceById.entrySet())
			{
				if (entry.getValue().equalsIgnoreCase(serviceType))
				{
					return entry.getKey();
				}
			}
			return -1;
		}
		if (scheme == null)
		{
			return -1;
		}
		String s = scheme.toLowerCase(Locale.ENGLISH);
		if ("aim".equals(s))
		{
			return 0;
		}
		if ("msnim".equals(s))
		{
			return 1;
		}
		if ("ymsgr".equals(s))
		{
			return 2;
		}
		if ("skype".equals(s))
		{
			return 3;
		}
		if ("xmpp".equals(s))
		{
			return 7;
		}
		return -1;
	}


	/**
	 * The custom service label of a handle whose protocol id is -1.
	 */
	public static String getServiceLabel(String schemeOrProperty, String serviceType)
	{
		if (serviceType != null)
		{
			return serviceType;
		}
		if (schemeOrProperty == null)
		{
			return null;
		}
		String name = schemeOrProperty.startsWith("X-") || schemeOrProperty.startsWith("x-") ? schemeOrProperty.substring(2) : schemeOrProperty;
		return name.length() == 0 ? name : name.substring(0, 1).toUpperCase(Locale.ENGLISH) + name.substring(1).toLowerCase(Locale.ENGLISH);
	}


	/**
	 * Whether the given property name holds a handle of a known protocol.
	 */
	public static boolean isKnownProtocol(String propertyName)
	{
		return propertyName != null && knownProtocols.contains(propertyName.toUpperCase(Locale.ENGLISH));
	}


	/**
	 * The name of the property to write a handle of the given protocol into, or {@code null}.
	 */
	public static String getProtocolName(int protocolId, String serviceType)
	{
		if (protocolId == -1)
		{
			return serviceType == null ? null : "X-" + serviceType.toUpperCase(Locale.ENGLISH).replaceAll("[^A-Z0-9]+", "-");
		}
		return propertyById.get(protocolId);
	}


	/**
	 * The X-SERVICE-TYPE value for the given protocol, or {@code null}.
	 */
	public static String getServiceName(int protocolId, String serviceType)
	{
		return protocolId == -1 ? serviceType : serviceById.get(protocolId);
	}


	/**
	 * The IMPP URI scheme (with its colon) for the given service name.
	 */
	public static String getUriScheme(String serviceName)
	{
		String scheme = serviceName == null ? null : schemeByService.get(serviceName.toLowerCase(Locale.ENGLISH));
		return scheme == null ? "x-apple:" : scheme;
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
		if (types.contains("HOME"))
		{
			return 1;
		}
		if (types.contains("WORK"))
		{
			return 2;
		}
		return 3;
	}


	@Override
	public Set<String> toSet(Integer id)
	{
		Set<String> result = new HashSet<String>();
		if (id != null && id == 1)
		{
			result.add("HOME");
		}
		else if (id != null && id == 2)
		{
			result.add("WORK");
		}
		return result;
	}
}
