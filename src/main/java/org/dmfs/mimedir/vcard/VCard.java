package org.dmfs.mimedir.vcard;

import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import core.CalendarComponent;
import core.CalendarFactory;
import property.CalendarProperty;
import core.ContentReader;
import core.ContentWriter;
import core.ContentLine;

import exceptions.PropertyException;
import errors.VCardException;

import app.contact.types.EmailLabels;
import app.contact.types.ImLabels;
import app.contact.types.PhoneTypes;
import app.contact.types.PostalLabels;
import app.contact.types.RelationshipTypes;
import app.contact.types.TypeCodec;
import app.contact.types.UrlTypes;

import util.FlagUtils;

/**
 * A {@link CalendarComponent} subclass to handle VCard objects.
 */
public class VCard extends CalendarComponent
{
	/**
	 * A map of {@link EntityInfo}s for all supported entities. These are used to instantiate the correct {@link VCardEntity} subclass, registered with a
	 * {@link TypeCodec}s if necessary.
	 */
	private final static Map<String, EntityInfo> entityInfos = new HashMap<String, EntityInfo>();

	/**
	 * One codec instance serves every entity of the given names; all IM names share imHandler.
	 */
	private final static TypeCodec emailHandler = new EmailLabels();
	private final static TypeCodec imHandler = new ImLabels();
	private final static TypeCodec telHandler = new PhoneTypes();
	private final static TypeCodec urlHandler = new UrlTypes();
	private final static TypeCodec addressHandler = new PostalLabels();
	private final static TypeCodec relatedNamesHandler = new RelationshipTypes();

	/**
	 * Registration of all supported entities with their corresponding {@link EntityInfo}s.
	 */
	static
	{
		// Names are HashMap keys and are matched exactly, so lookups are case sensitive.
		registerEntityInfo(new EntityInfo(TextEntity.class, "EMAIL", emailHandler));
		registerEntityInfo(new EntityInfo(TextEntity.class, "FN", 1, 1));
		registerEntityInfo(new EntityInfo(TextEntity.class, "PRODID", 0, 1));
		registerEntityInfo(new EntityInfo(TextEntity.class, "NICKNAME"));
		registerEntityInfo(new EntityInfo(TextEntity.class, "NOTE"));
		registerEntityInfo(new EntityInfo(TextEntity.class, "ROLE"));
		registerEntityInfo(new EntityInfo(TextEntity.class, "TEL", telHandler));
		registerEntityInfo(new EntityInfo(TextEntity.class, "TITLE"));
		registerEntityInfo(new EntityInfo(TextEntity.class, "UID"));
		registerEntityInfo(new EntityInfo(TextEntity.class, "REV"));
		registerEntityInfo(new EntityInfo(TextEntity.class, "URL", urlHandler));
		registerEntityInfo(new EntityInfo(TextEntity.class, "VERSION", 1, 1));
		registerEntityInfo(new EntityInfo(TextEntity.class, "X-AIM", imHandler));
		registerEntityInfo(new EntityInfo(TextEntity.class, "X-JABBER", imHandler));
		registerEntityInfo(new EntityInfo(TextEntity.class, "X-ICQ", imHandler));
		registerEntityInfo(new EntityInfo(TextEntity.class, "X-MSN", imHandler));
		registerEntityInfo(new EntityInfo(TextEntity.class, "X-SKYPE", imHandler));
		registerEntityInfo(new EntityInfo(TextEntity.class, "X-SKYPE-USERNAME", imHandler));
		registerEntityInfo(new EntityInfo(TextEntity.class, "X-TWITTER", imHandler));
		registerEntityInfo(new EntityInfo(TextEntity.class, "X-QQ", imHandler));
		registerEntityInfo(new EntityInfo(TextEntity.class, "X-YAHOO", imHandler));
		registerEntityInfo(new EntityInfo(TextEntity.class, "X-GROUPWISE", imHandler));
		registerEntityInfo(new EntityInfo(TextEntity.class, "X-GADUGADU", imHandler));
		registerEntityInfo(new EntityInfo(TextEntity.class, "IMPP", imHandler));
		registerEntityInfo(new EntityInfo(TextEntity.class, "X-PHONETIC-FIRST-NAME"));
		registerEntityInfo(new EntityInfo(TextEntity.class, "X-PHONETIC-MIDDLE-NAME"));
		registerEntityInfo(new EntityInfo(TextEntity.class, "X-PHONETIC-LAST-NAME"));
		registerEntityInfo(new EntityInfo(TextEntity.class, "KIND", 0, 1));
		registerEntityInfo(new EntityInfo(TextEntity.class, "MEMBER"));
		registerEntityInfo(new EntityInfo(TextEntity.class, "X-MS-TEL"));
		registerEntityInfo(new EntityInfo(TextEntity.class, "X-ABSHOWAS", 0, 1));
		registerEntityInfo(new EntityInfo(TextEntity.class, "X-ABLABEL"));
		registerEntityInfo(new EntityInfo(TextEntity.class, "X-ABRELATEDNAMES", relatedNamesHandler));
		registerEntityInfo(new EntityInfo(TextEntity.class, "X-ADDRESSBOOKSERVER-KIND", 0, 1));
		registerEntityInfo(new EntityInfo(TextEntity.class, "X-ADDRESSBOOKSERVER-MEMBER"));

		// N, ADR and ORG are kept as ';'-separated parts.
		registerEntityInfo(new EntityInfo(StructuredTextEntity.class, "N", 1, 1));
		registerEntityInfo(new EntityInfo(StructuredTextEntity.class, "ADR", addressHandler));
		registerEntityInfo(new EntityInfo(StructuredTextEntity.class, "ORG"));

		// CATEGORIES is the only comma-separated list entity.
		registerEntityInfo(new EntityInfo(TextListEntity.class, "CATEGORIES"));

		registerEntityInfo(new EntityInfo(DateEntity.class, "BDAY", 0, 1));
		registerEntityInfo(new EntityInfo(DateEntity.class, "X-ANNIVERSARY", 0, 1));
		registerEntityInfo(new EntityInfo(DateEntity.class, "ANNIVERSARY", 0, 1));
		registerEntityInfo(new EntityInfo(DateEntity.class, "X-ABDATE"));

		// PHOTO may hold a URI or binary data, told apart by its VALUE parameter.
		registerEntityInfo(new EntityInfo(PhotoEntity.class, "PHOTO"));

	}

	private String label;


	public VCard(Integer flags) throws VCardException
	{
		super(flags);
		// A new card already has VERSION and PRODID. FN and N are added only when write runs
		// ensureRequiredProperties.
		addProperty(createEntity("", "VERSION", "3.0"));
		addProperty(createEntity("", "PRODID", "-//dmfs.org//mimedir.vcard//EN"));
	}


	public VCard(ContentReader contentReader, Integer flags) throws IOException
	{
		// Nothing is added when reading. Missing required properties appear only once write is
		// called.
		super(contentReader, flags);
	}


	/**
	 * Create a {@link VCardEntity} by element name.
	 * 
	 * @param group
	 *            The group of the entity to create.
	 * @param name
	 *            The name of the entity to create.
	 * @param value
	 *            The value as string, string array or date according to the underlying {@link VCardEntity} implementation.
	 * @throws VCardException
	 *             if the profile does not allow this entity
	 */
	public static VCardEntity createEntity(String group, String name, Object value) throws VCardException
	{
		EntityInfo entityInfo = findEntityInfo(name);
		try
		{
			Class<? extends VCardEntity> entityClass = entityInfo.entityClass;
			// The constructor is found by the exact runtime class of value. It must be String,
			// String[], Date, byte[] or ArrayList, matching a declared constructor, so a Date
			// subclass fails with NoSuchMethodException. A null value throws NullPointerException,
			// which is not caught here.
			return entityClass.getConstructor(String.class, String.class, TypeCodec.class, value.getClass())
				.newInstance(group, name, entityInfo.handler, value);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			// Here the cause is attached to the VCardException, unlike in createProperty.
			throw (VCardException) new VCardException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			throw (VCardException) new VCardException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
			throw (VCardException) new VCardException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
			throw (VCardException) new VCardException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			throw (VCardException) new VCardException("could not instantiate \"" + name + "\"").initCause(e);
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
			throw (VCardException) new VCardException("could not instantiate \"" + name + "\"").initCause(e);
		}
	}


	/**
	 * Returns a {@link EntityInfo} for a specific entity name.
	 * 
	 * @param name
	 *            The name of the entity to look for.
	 * @return An {@link EntityInfo} instance. Never returns {@code null}.
	 * @throws VCardException
	 *             if no {@link EntityInfo} could be found for the given name.
	 */
	private static EntityInfo findEntityInfo(String name) throws VCardException
	{
		EntityInfo entityInfo = VCard.entityInfos.get(name);
		if (entityInfo == null)
		{
			throw new VCardException("\"" + name + "\" not applicable for current profile");
		}
		return entityInfo;
	}


	/**
	 * Registers the VCARD component with the {@link CalendarFactory}.
	 */
	public static void registerVCard()
	{
		// Maps the component name VCARD to this class in CalendarFactory.
		CalendarFactory.registerComponent("VCARD", VCard.class);
	}


	/**
	 * Register a {@link EntityInfo} for its entity name. Replaces any previously registered supported entity with the specified name
	 * 
	 * @param entityInfo
	 *            The {@link EntityInfo} to register.
	 */
	public static void registerEntityInfo(EntityInfo entityInfo)
	{
		// A later registration with the same name replaces the earlier one for every VCard,
		// including cards already created.
		VCard.entityInfos.put(entityInfo.name, entityInfo);
	}


	/**
	 * vCards can't have components, so we override {@link CalendarComponent#addComponent} to throw a {@link PropertyException}.
	 */
	@Override
	public void addComponent(CalendarComponent component) throws PropertyException
	{
		// vCards can't have components
		throw new PropertyException("vcard does not allow components");
	}


	/**
	 * Creates the corresponding {@link VCardEntity} for a given {@link ContentLine} that matches one of the registered entities. If the property is not
	 * registered, a generic {@link CalendarProperty} is returned when the flags accept generic properties, otherwise a {@link VCardException} is thrown.
	 */
	@Override
	protected CalendarProperty createProperty(ContentLine propertyLine) throws VCardException
	{
		/*
		 * try to detect the type of VCardEntity that should be created by name, then run the constructor of the proper class that accepts a ContentLine and a
		 * type handler as parameter values
		 */
		String name = propertyLine.getName(); // raw name of the property
		EntityInfo entityInfo;
		try
		{
			entityInfo = findEntityInfo(name);
		}
		catch (VCardException e)
		{
			// With bit 16 of flags set, unknown names become plain CalendarProperty objects;
			// otherwise the lookup failure is rethrown.
			if (FlagUtils.isSet(flags, 16))
			{
				// property is not supported, but a generic property is accepted
				return new CalendarProperty(propertyLine);
			}
			else
			{
				// property is not supported and generic properties are not accepted
				throw e;
			}
		}

		try
		{
			Class<? extends VCardEntity> entityClass = entityInfo.entityClass;

			// Every registered class needs a public (ContentLine, TypeCodec) constructor. The
			// handler passed may be null.
			return entityClass.getConstructor(ContentLine.class, TypeCodec.class).newInstance(propertyLine, entityInfo.handler);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			// The cause is not attached here; it is only printed.
			throw new VCardException("could not instantiate \"" + name + "\"");
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			throw new VCardException("could not instantiate \"" + name + "\"");
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
			throw new VCardException("could not instantiate \"" + name + "\"");
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
			throw new VCardException("could not instantiate \"" + name + "\"");
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			throw new VCardException("could not instantiate \"" + name + "\"");
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
			throw new VCardException("could not instantiate \"" + name + "\"");
		}
	}


	@Override
	public String getComponentName()
	{
		return "text/vcard; charset=utf-8";
	}


	@Override
	protected Class<? extends VCardEntity> getEntityClass(String name) throws VCardException
	{
		// Throws for unregistered names even when bit 16 of flags would accept them as generic
		// properties.
		return findEntityInfo(name).entityClass;
	}


	@Override
	public ArrayList<String> appendLines(ArrayList<String> list)
	{
		list.add("BEGIN:VCARD");
		// Unlike write, toLines does not add missing required properties.
		super.appendLines(list);
		list.add("END:VCARD");

		return list;
	}


	@Override
	public void writeTo(ContentWriter contentWriter) throws IOException
	{
		// This must run before super.write, because it adds properties to the card itself; writing
		// therefore changes the card.
		ensureRequiredProperties();

		contentWriter.writeLine("BEGIN:VCARD");
		super.writeTo(contentWriter);
		contentWriter.writeLine("END:VCARD");
	}


	/**
	 * This ensures that the required properties are set.
	 */
	public void ensureRequiredProperties()
	{
		try
		{
			if (getProperties("VERSION").size() == 0)
			{
				Log.w("org.dmfs.mimedir.vcard.VCard", "add missing VERSION");
				addProperty(createEntity("", "VERSION", "3.0"));
			}
			if (getProperties("PRODID").size() == 0)
			{
				Log.w("org.dmfs.mimedir.vcard.VCard", "add missing PRODID");
				addProperty(createEntity("", "PRODID", "-//dmfs.org//mimedir.vcard//EN"));
			}
			if (getProperties("FN").size() == 0)
			{
				Log.w("org.dmfs.mimedir.vcard.VCard", "add missing FN");
				// FN gets an empty value and N a single empty part. The String[] matches the
				// StructuredTextEntity constructor.
				addProperty(createEntity("", "FN", ""));
			}
			if (getProperties("N").size() == 0)
			{
				Log.w("org.dmfs.mimedir.vcard.VCard", "add missing N");
				addProperty(createEntity("", "N", new String[] {
					""
				}));
			}
		}
		catch (VCardException e)
		{
			// A failure is only printed. The checks after the failing one are skipped, and write
			// still goes on.
			e.printStackTrace();
		}
	}


	public String getLabel()
	{
		return label;
	}


	public void setLabel(String label)
	{
		this.label = label;
	}
}
