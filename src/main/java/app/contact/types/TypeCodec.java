package app.contact.types;

import java.util.Set;

/**
 * Converts between the TYPE parameter values of a vCard property and the numeric type ids of the contacts provider.
 */
public interface TypeCodec
{
	/**
	 * Whether the given TYPE value is one this codec knows.
	 */
	boolean isKnown(String label);


	/**
	 * The type id for the given set of TYPE values.
	 */
	Integer toId(Set<String> labels);


	/**
	 * The TYPE values for the given type id.
	 */
	Set<String> toSet(Integer id);
}
