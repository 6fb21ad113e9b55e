/*
 * Stand-in for the JSON library's exception class (shortened library name cg.b_2): thrown when a JSON text can't be parsed or a value can't
 * be stored.
 */
package cg;

public class b_2 extends Exception
{
	public b_2(String message, Throwable cause)
	{
		super(message, cause);
	}
}
