package org.dmfs.mimedir.vcard;

import app.contact.types.TypeCodec;

/**
 * A simple data class that stores all information needed to instantiate a subclass of {@link VCardEntity}.
 * 
 */
final class EntityInfo
{

	/**
	 * The {@link VCardEntity} subclass that this {@link EntityInfo} applies to.
	 */
	final Class<? extends VCardEntity> entityClass;

	/**
	 * The name of the entity this {@link EntityInfo} applies to.
	 */
	final String name;

	/**
	 * A {@link TypeCodec} to use for the entity.
	 */
	final TypeCodec handler;


	/**
	 * Creates an {@link EntityInfo} without a {@link TypeCodec}.
	 * 
	 * @param entityClass
	 *            The class of the related entity.
	 * @param name
	 *            The name of the related entity.
	 */
	EntityInfo(Class<? extends VCardEntity> entityClass, String name)
	{
		this.entityClass = entityClass;
		this.name = name;
		// With a null handler, VCardEntity does not register itself as param resolver, and
		// getTypeCode and setTypeCode can't be used.
		this.handler = null;
	}


	/**
	 * Creates an {@link EntityInfo} without a {@link TypeCodec}.
	 * 
	 * @param entityClass
	 *            The class of the related entity.
	 * @param name
	 *            The name of the related entity.
	 * @param min
	 *            The minimum number of the related entity.
	 * @param max
	 *            The maximum number of the related entity.
	 */
	EntityInfo(Class<? extends VCardEntity> entityClass, String name, int min, int max)
	{
		this.entityClass = entityClass;
		this.name = name;
		this.handler = null;
	}


	/**
	 * Creates an {@link EntityInfo}.
	 * 
	 * @param entityClass
	 *            The class of the related entity.
	 * @param name
	 *            The name of the related entity.
	 * @param handler
	 *            A type handler.
	 */
	EntityInfo(Class<? extends VCardEntity> entityClass, String name, TypeCodec handler)
	{
		this.entityClass = entityClass;
		this.name = name;
		// The same handler instance may be shared by several EntityInfos.
		this.handler = handler;
	}
}
