package webdav;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import builder.AbstractObjectBuilder;
import builder.StringObjectBuilder;
import pull.ParserContext;
import xml.CodecRegistry;
import xml.QName;


/**
 * Descriptors of the WebDAV / CalDAV elements found inside property values (href, privilege, comp, supported-privilege) and the builders
 * that read the property values made of them.
 */
public final class DavElements
{
	/**
	 * The value of an element is its own name (for the privilege elements like DAV:read).
	 */
	public static final class NameBuilder extends AbstractObjectBuilder<QName>
	{
		public static final NameBuilder INSTANCE = new NameBuilder();


		@Override
		public QName get(CodecRegistry<QName> codec, QName recycle, ParserContext context)
		{
			return codec.qualifiedName;
		}
	}

	/**
	 * The value of an element is the value of its (last known) child element, e.g. the privilege name inside DAV:privilege.
	 */
	public static final class ChildBuilder<T> extends AbstractObjectBuilder<T>
	{
		@SuppressWarnings("unchecked")
		@Override
		public <V> T update(CodecRegistry<T> codec, T object, CodecRegistry<V> property, V value, ParserContext context)
		{
			return (T) value;
		}
	}

	/**
	 * The value of an element is the URI in its DAV:href child.
	 */
	public static final class HrefUriBuilder extends AbstractObjectBuilder<URI>
	{
		public static final HrefUriBuilder INSTANCE = new HrefUriBuilder();


		@Override
		public <V> URI update(CodecRegistry<URI> codec, URI object, CodecRegistry<V> property, V value, ParserContext context)
		{
			if (property == href && value != null)
			{
				try
				{
					return URI.create(value.toString().trim());
				}
				catch (IllegalArgumentException e)
				{
					return object;
				}
			}
			return object;
		}
	}

	/**
	 * The value of an element is the text of its DAV:href child.
	 */
	public static final class HrefTextBuilder extends AbstractObjectBuilder<String>
	{
		public static final HrefTextBuilder INSTANCE = new HrefTextBuilder();


		@Override
		public <V> String update(CodecRegistry<String> codec, String object, CodecRegistry<V> property, V value, ParserContext context)
		{
			return property == href && value != null ? value.toString().trim() : object;
		}
	}

	/**
	 * The value of CalDAV comp is its name attribute.
	 */
	public static final class CompBuilder extends AbstractObjectBuilder<String>
	{
		@Override
		public String update(CodecRegistry<String> codec, String object, QName attribute, String value, ParserContext context)
		{
			return "name".equals(attribute.name) ? value : object;
		}
	}

	/**
	 * The value of DAV:supported-privilege and DAV:supported-privilege-set: all privileges named inside, nested ones included.
	 */
	public static final class PrivilegeSetBuilder extends AbstractObjectBuilder<Set<QName>>
	{
		@Override
		public Set<QName> get(CodecRegistry<Set<QName>> codec, Set<QName> recycle, ParserContext context)
		{
			return new HashSet<QName>(16);
		}


		@SuppressWarnings("unchecked")
		@Override
		public <V> Set<QName> update(CodecRegistry<Set<QName>> codec, Set<QName> object, CodecRegistry<V> property, V value, ParserContext context)
		{
			if (value instanceof QName)
			{
				object.add((QName) value);
			}
			else if (value instanceof Set)
			{
				object.addAll((Set<QName>) value);
			}
			return object;
		}
	}

	/**
	 * DAV:href.
	 */
	public static final CodecRegistry<String> href = CodecRegistry.create(QName.get("DAV:", "href"), StringObjectBuilder.INSTANCE);

	/**
	 * DAV:privilege, its value is the name of the privilege element inside.
	 */
	public static final CodecRegistry<QName> privilege = CodecRegistry.create(QName.get("DAV:", "privilege"), new ChildBuilder<QName>());

	/**
	 * DAV:supported-privilege.
	 */
	public static final CodecRegistry<Set<QName>> supportedPrivilege = CodecRegistry.create(QName.get("DAV:", "supported-privilege"),
		new PrivilegeSetBuilder());

	/**
	 * CalDAV comp, its value is the component name.
	 */
	public static final CodecRegistry<String> comp = CodecRegistry.create(QName.get("urn:ietf:params:xml:ns:caldav", "comp"), new CompBuilder());

	static
	{
		// the privileges of RFC 3744 and CalDAV scheduling, each element's value is its name
		for (String name : new String[] { "all", "read", "write", "write-properties", "write-content", "unlock", "read-acl",
			"read-current-user-privilege-set", "write-acl", "bind", "unbind" })
		{
			CodecRegistry.create(QName.get("DAV:", name), NameBuilder.INSTANCE);
		}
		for (String name : new String[] { "read-free-busy", "schedule-deliver", "schedule-send" })
		{
			CodecRegistry.create(QName.get("urn:ietf:params:xml:ns:caldav", name), NameBuilder.INSTANCE);
		}
	}


	private DavElements()
	{
	}
}
