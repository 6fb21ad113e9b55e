package org.dmfs.mimedir.vcard;

import java.util.Collection;
import java.util.Set;

import property.CalendarProperty;
import mime.ParamResolver;
import core.ContentLine;

import app.contact.types.TypeCodec;

import exceptions.PropertyNotFoundException;


/**
 * An entity class for Text based entities in an vCard document.
 * 
 */
public class VCardEntity extends CalendarProperty implements ParamResolver
{

	private TypeCodec handler;


	/**
	 * Creates a vCard VCardEntity from a {@link ContentLine} and a matching Handler.
	 * 
	 * @param propertyLine
	 *            The property line for this vCard entity
	 * @param handler
	 *            The corresponding handler
	 */
	VCardEntity(ContentLine propertyLine, TypeCodec handler)
	{
		super(propertyLine);
		this.handler = handler;

		if (handler != null)
		{
			// Registered only with a handler, because resolveParamName dereferences it.
			// PhotoEntity registers itself regardless and uses its own override.
			line.setParamResolver(this);
		}
	}


	@Override
	public String resolveParamName(String paramValue)
	{
		// Parameter values the codec accepts are named TYPE; any other value gets null.
		if (handler.isKnown(paramValue))
		{
			return "TYPE";
		}
		else
		{
			return null;
		}
	}


	/**
	 * A convenience method to get a parameter value by name.
	 * 
	 * @param name
	 *            The parameter name.
	 * @return The parameter value.
	 */
	public String getParam(String name)
	{
		return line.getParam(name);
	}


	/**
	 * A convenience method to get a parameter's values by name.
	 * 
	 * @param name
	 *            The parameter name.
	 * @return The parameter values.
	 */
	public Collection<String> getParams(String name)
	{
		return line.getParams(name);
	}


	/**
	 * Returns the type code of this entity based on it handler and type parameter. This is a convenience method and calls {@link TypeCodec#toId(Set)}
	 * on the type parameter values.
	 * 
	 * @return An int, see the handler's documentation for more details.
	 */
	public int getTypeCode()
	{
		Set<String> types = line.getParams("TYPE");
		// The whole set of TYPE values is passed to the codec. The entity needs a non-null handler.
		return handler.toId(types).intValue();
	}


	protected TypeCodec getHandler()
	{
		return handler;
	}


	/**
	 * Sets a new parameter value, replacing any old values. This is a convenience method and calls {@link ContentLine#setParam} internally.
	 * 
	 * @param name
	 *            The name of the parameter.
	 * @param value
	 *            The new value.
	 * @throws exceptions.PropertyNotFoundException
	 */
	public void setParam(String name, String value) throws PropertyNotFoundException
	{
		line.setParam(name, value);
	}


	/**
	 * Sets the parameter type with the given type code. This is a convenience method and calls {@link ContentLine#setParams} internally.
	 * 
	 * @param typeCode
	 *            An int type code that is processed by {@link TypeCodec#toSet(Integer)}.
	 */
	public void setTypeCode(int typeCode)
	{
		try
		{
			// Replaces all TYPE values with the codec's list for typeCode. The entity needs a
			// non-null handler.
			line.setParams("TYPE", handler.toSet(typeCode));
		}
		catch (PropertyNotFoundException e)
		{
			e.printStackTrace();
		}
	}

}
