// Stands in for the URI library's pre-encoded text: a string that is already a valid (encoded) URI reference.
package entity;

import java.io.Serializable;

public final class BoolValueEntity implements Serializable
{
	private final String text;


	public BoolValueEntity(String text)
	{
		this.text = text;
	}


	@Override
	public String toString()
	{
		return text;
	}
}
