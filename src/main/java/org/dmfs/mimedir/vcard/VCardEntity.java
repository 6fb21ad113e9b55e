package org.dmfs.mimedir.vcard;

import java.util.Collection;

import mime.CalendarProperty;
import mime.ParamResolver;
import mime.PropertyLine;

import app.contact.types.TypeCodec;

import exceptions.PropertyNotFoundException;

import util.CertificateUtils;

/**
 * An entity class for Text based entities in an vCard document.
 * 
 */
public class VCardEntity extends CalendarProperty implements ParamResolver
{

	private TypeCodec handler;


	/**
	 * Creates a vCard VCardEntity from a {@link PropertyLine} and a matching Handler.
	 * 
	 * @param propertyLine
	 *            The property line for this vCard entity
	 * @param handler
	 *            The corresponding handler
	 */
	VCardEntity(PropertyLine propertyLine, TypeCodec handler)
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
		if (handler.accepts(paramValue))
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
	 * Returns the type code of this entity based on it handler and type parameter. This is a convenience method and calls {@link TypeCodec#getTypeCode(String)}
	 * on the type parameter values.
	 * 
	 * @return An int, see the handler's documentation for more details.
	 */
	public int getTypeCode()
	{
		Collection<String> types = line.getParams("TYPE");
		// Only the first TYPE value is passed to the codec. The entity needs a non-null handler.
		return handler.getTypeCode(CertificateUtils.first(types)).intValue();
	}


	protected TypeCodec getHandler()
	{
		return handler;
	}


	/**
	 * Sets a new parameter value, replacing any old values. This is a convenience method and calls {@link PropertyLine#setParam} internally.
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
	 * Sets the parameter type with the given type code. This is a convenience method and calls {@link PropertyLine#setParams} internally.
	 * 
	 * @param typeCode
	 *            An int type code that is processed by {@link TypeCodec#getTypes(int)}.
	 */
	public void setTypeCode(int typeCode)
	{
		try
		{
			// Replaces all TYPE values with the codec's list for typeCode. The entity needs a
			// non-null handler.
			line.setParams("TYPE", handler.getTypes(typeCode));
		}
		catch (PropertyNotFoundException e)
		{
			e.printStackTrace();
		}
	}

}
